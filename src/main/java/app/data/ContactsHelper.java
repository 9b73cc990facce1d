/*
 * Reads and writes contacts in the Android contacts provider through ContentResolver queries and
 * batched ContentProviderOperations, as static helpers. insertContact first asks findContactId for
 * a contact with the same name and number and reuses it. Otherwise it writes one raw contact plus
 * name, phone, email and street rows in a single batch, then maps the new raw id to a contact id
 * with findContactIdByRawId. getContactValues reads a contact back into fn, nm, tn, em and ad
 * keys, updateContact and deleteContact act on an existing contact id, and getUnlinkedContacts
 * lists phonebook contacts absent from UserDao's ids.
 */
package app.data;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsHelper
{
	/**
	 * Deletes every raw contact whose aggregate CONTACT_ID equals id, so all raw contacts merged
	 * into that contact go together. A failure of the one-operation batch is only printed, so the
	 * caller gets no signal that nothing was deleted.
	 */
	public static void deleteContact(Activity activity, int id)
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		String where = "" + id;
		String[] args = { where };

		ContentProviderOperation c;

		c = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", args).build();

		ops.add(c);

		try
		{
			ContentResolver cr = activity.getContentResolver();
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Runs four separate queries against the Data table, each limited to this contact and one MIME
	 * type, and keeps only the first row of each. A kind with no row yields an empty string, so
	 * the name split below always has text to work on.
	 */
	public static ContentValues getContactValues(Activity activity, int contactId)
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		String where = "" + contactId;
		ContentValues values = new ContentValues();

		ContentResolver cr = activity.getContentResolver();

		Uri c = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Data._ID, ContactsContract.Data.DATA1, };
		String selection = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
				+ "='vnd.android.cursor.item/name'";
		String[] selectionArgs = new String[] { String.valueOf(contactId), };
		Cursor cur = cr.query(c, projection, selection, selectionArgs, null);

		String fullName = null;
		if (cur != null && cur.moveToNext())
		{
			// For the structured name MIME type, DATA1 holds the display name, which is split into
			// first and last name further down.
			fullName = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
		}
		else
		{
			fullName = ""; // no name for this contact
		}

		if (cur != null)
			cur.close();

		String tn = null;
		cur = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, ContactsContract.Data.DATA1, },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
						+ "='vnd.android.cursor.item/phone_v2'",
				new String[] { String.valueOf(contactId), }, null);
		if (cur != null && cur.moveToNext())
		{
			tn = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
		}
		else
		{
			tn = ""; // no phone number for this contact
		}

		if (cur != null)
			cur.close();

		String em = null;
		cur = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, ContactsContract.Data.DATA1, },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
						+ "='vnd.android.cursor.item/email_v2'",
				new String[] { String.valueOf(contactId), }, null);
		if (cur != null && cur.moveToNext())
		{
			em = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
		}
		else
		{
			em = ""; // no email for this contact
		}

		if (cur != null)
			cur.close();

		String addr = null;
		cur = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredPostal.STREET, },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE
						+ "='vnd.android.cursor.item/postal-address_v2'",
				new String[] { String.valueOf(contactId), }, null);
		if (cur != null && cur.moveToNext())
		{
			addr = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
		}
		else
		{
			addr = ""; // no address for this contact
		}

		if (cur != null)
			cur.close();

		// separate first name from last name returned from fullname
		String firstName = "";
		String lastName = "";
		// Splits on each single space or tab. The first token becomes the first name and the rest
		// are rejoined with single spaces, so "Mary Ann Smith" gives "Mary" and "Ann Smith", and
		// an empty name gives two empty strings.
		String[] nms = fullName.split("[ \t]");
		for (int i = 0; i < nms.length; i++)
		{
			if (i == 0)
				firstName = nms[i];
			else
			{
				if (lastName.length() > 0)
					lastName += " ";
				lastName += nms[i];
			}
		}

		values.put("fn", firstName);
		values.put("nm", lastName);
		values.put("tn", tn);
		values.put("em", em);
		values.put("ad", addr);

		if (cur != null)
			cur.close();

		return values;
	}


	/**
	 * Walks every phonebook contact and keeps those whose _ID is not among the ids UserDao
	 * returns, formatting each as display name, " cxn:" and id, for example "Bob cxn:12". Any
	 * exception, such as a non-numeric id, silently ends the scan, and whatever was gathered so
	 * far is still sorted and returned.
	 */
	public static String[] getUnlinkedContacts(Activity activity, DbHelper dbHelper)
	{
		ArrayList<String> users = new ArrayList<String>(); // contact names

		int[] ids = UserDao.getPhonebookIds(activity, dbHelper);

		// get all contact in the phonebook.
		String contactName = "";
		String contactID = "";

		try
		{
			ContentResolver cr = activity.getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			if ((cur != null) && (cur.getCount() > 0))
			{
				while (cur.moveToNext()) // retrieve each contact from ph-book
				{
					int flag = 0; // flag to add non-duplicate contact to user list

					contactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// A linear scan of the linked ids for every contact, so the cost grows with
					// the number of contacts times the number of linked ids.
					for (int id : ids)
					// cycle though each user contact id
					{
						if (Integer.parseInt(contactID) == id)
						{
							flag = 1;
							break;
						}
					}

					if (flag != 1)
						users.add(contactName + " cxn:" + contactID);
				}
			}

			if (cur != null)
				cur.close();

		}
		catch (Exception ex)
		{
		}

		String[] user_array = new String[users.size()];

		for (int i = 0; i < users.size(); i++)
		{
			user_array[i] = users.get(i);
		}

		// Uses natural String order, so sorting is case-sensitive over the whole entry, display
		// name first.
		Arrays.sort(user_array);// to ascending order

		return user_array;
	}

	/*
	 * search into contact database by using the rawcontact id
	 */
	private static int findContactIdByRawId(Activity activity, int rawId)
	{
		// Scans every row of the Data table, with no selection, for the first row whose
		// RAW_CONTACT_ID equals rawId and whose CONTACT_ID is set, and returns that CONTACT_ID.
		// Returns -1 when the query yields no cursor or no row matches.
		Cursor cur = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
		if (cur == null)
		{
			return -1;
		}
		for (int k = 0; k < cur.getCount(); k++)
		{

			if (cur.moveToNext())
			{

				if (cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID)) != null)
				{
					if (cur.getInt(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)) == rawId)
					{
						int id = cur.getInt(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						cur.close();
						return id;
					}
				}
			}
		}
		cur.close();
		return -1;
	}


	/*
	 * Insert contact by using the ContentProvider
	 */
	public static int insertContact(Activity activity, String fName, String lName, String tn, String em, String addr)
	{
		// If findContactId already finds a contact with this name and number, its id is returned
		// and nothing is written, so email and address are neither compared nor stored.
		int id = findContactId(fName, lName, tn, activity);
		if (id != -1)
		{
			return id;
		}
		int rawId = -1;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// backRefIdx is 0, the index of the raw-contact insert. Each later operation takes its
		// RAW_CONTACT_ID from that operation's result, so the data rows attach to the new raw
		// contact within the same batch.
		int backRefIdx = ops.size();
		// With no account type or name the raw contact is local, and disabled aggregation keeps
		// the provider from merging it into another contact.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
				.build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIdx)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fName + " " + lName).build());

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIdx)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, tn)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIdx)
				.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA, em).build());

		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIdx)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.STREET, addr).build());

		ContentProviderResult[] res = null;
		try
		{
			res = activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

			// Get the raw contact id from the operations result.
			Uri rawContactUri = res[0].uri;
			int pos = rawContactUri.toString().lastIndexOf("/");
			int pos2 = rawContactUri.toString().length();
			rawId = Integer.parseInt((String) rawContactUri.toString().subSequence(pos + 1, pos2));

		}
		catch (Exception e)
		{
		}

		// rawId stays -1 if the batch or the parse threw. Otherwise the raw id is mapped to its
		// aggregate contact id, which is -1 if no Data row carries it.
		if (rawId > 0)
		{
			return findContactIdByRawId(activity, rawId);
		}
		else
		{
			return rawId;
		}

	}

	/**
	 * Walks every phone row, ordered by display name, and returns the CONTACT_ID of the first row
	 * where both name and number match, or -1. The name must equal the trimmed first and last
	 * names joined by one space, so " Ann " and "Lee" give "Ann Lee". The number matches when tn
	 * is null or empty, when the row has no number, or when both numbers share the same
	 * PhoneNumberUtils minimum-match key, so formatting differences are ignored. Contacts with no
	 * phone row are never found.
	 */
	public static int findContactId(String fName, String lName, String tn, Context ctx)
	{
		String[] projection = new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER, };

		Cursor cur = ctx.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, Phone.DISPLAY_NAME_PRIMARY);
		String tmp = fName.trim() + " " + lName.trim();
		int id = -1;
		if (cur != null && cur.moveToFirst())
		{
			do
			{
				int numberOfMatch = 0;
				String name = cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY));
				// Rows without a display name are skipped. The continue inside the do-while still
				// evaluates moveToNext, so the scan goes on.
				if (name == null)
				{
					id = -1;
					continue;
				}
				if (tn == null || tn.isEmpty()
						|| (cur.getString(cur.getColumnIndex(Phone.NUMBER)) == null)
						|| (PhoneNumberUtils.toCallerIDMinMatch(tn).equals(PhoneNumberUtils.toCallerIDMinMatch(cur.getString(cur
								.getColumnIndex(Phone.NUMBER))))))
				{
					numberOfMatch++;
				}
				if (cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY)).equals(tmp))
				{
					numberOfMatch++;
				}
				if (numberOfMatch == 2)
				{
					id = cur.getInt(cur.getColumnIndex(Phone.CONTACT_ID));
					break;
				}
			}
			while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();
		return id;
	}

	/**
	 * Updates the existing name, phone, email and postal Data rows of the contact in one batch.
	 * Update operations change only rows that already exist, so a kind the contact lacks is not
	 * created. Type 0 is the custom type in ContactsContract's base types, and a failure is only
	 * printed.
	 */
	public static void updateContact(Activity activity, int contactId, String fName, String lName, String tn, String em, String addr)
	{
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		String where = "" + contactId;

		ContentProviderOperation c;

		c = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { where, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fName + " " + lName).build();
		ops.add(c);

		c = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { where, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tn)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0)
				.build();
		ops.add(c);

		c = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { where, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE })
				.withValue(ContactsContract.CommonDataKinds.Email.DATA, em)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
				.build();
		ops.add(c);

		c = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { where, StructuredPostal.CONTENT_ITEM_TYPE })
				.withValue(StructuredPostal.STREET, addr)
				.withValue(StructuredPostal.TYPE, 0)
				.build();
		ops.add(c);

		try
		{
			ContentResolver cr = activity.getContentResolver();
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		findContactIdByRawId(activity, contactId);
	}

}
