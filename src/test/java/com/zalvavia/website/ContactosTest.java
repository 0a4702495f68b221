/*
 * Runs the contacts plugin against a Robolectric contacts provider. Before permission, estado
 * answers pedir and leer answers sin_permiso; then a pedir call waits until the permission result
 * reaches the activity, which passes it to the plugin manager through CompatActivity, and it
 * answers concedido. Last, leer pages over three inserted contacts.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactosTest {
    @Test
    public void permissionThenPagedRead() throws Exception {
        // Registers the shadow provider under the contacts authority before the activity starts,
        // so every query and insert below goes to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        App app = new App();
        assertEquals("pedir", app.call("contactos|estado", "{}").getString("resultado"));
        assertEquals("sin_permiso", app.call("contactos|leer", "{\"desde\":0,\"cuantos\":10}").getString("resultado"));

        String before = app.send("contactos|pedir", "{}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is made first so the plugin finds READ_CONTACTS held; the activity callback
        // with the request's own code is what resumes the waiting call.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("concedido", app.answer(before).getString("resultado"));

        ContentResolver resolver = app.activity.getContentResolver();
        String[] names = {"Carla", "Ana", "Beto"};
        // Each contact gets a lookup key and one phone row tied to its new id; the numbers carry
        // surrounding spaces so the trimming can be checked.
        for (int i = 0; i < names.length; i++) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, names[i]);
            contact.put(ContactsContract.Contacts.LOOKUP_KEY, "k" + i);
            long id = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.CONTACT_ID, id);
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.Data.DATA1, " 55-000" + i + " ");
            resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        // desde 1 with cuantos 1 asks for the second contact: inserted as Carla, Ana, Beto, the
        // page holds Beto, so the list is in name order, while total still counts all 3.
        JSONObject page = app.call("contactos|leer", "{\"desde\":1,\"cuantos\":1}");
        assertEquals(3, page.getInt("total"));
        JSONArray contacts = page.getJSONArray("contactos");
        assertEquals(1, contacts.length());
        assertEquals("Beto", contacts.getJSONObject(0).getString("mostrado"));
        // The stored " 55-0002 " comes back with its spaces trimmed.
        assertEquals("55-0002", contacts.getJSONObject(0).getJSONArray("telefonos").getString(0));
    }
}
