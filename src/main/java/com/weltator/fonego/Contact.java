/*
 * Bridges URI-style requests to the Android contacts provider: handleRequest reads the URI host as
 * the action and dispatches to query, insert, update, delete or group creation. Contacts arrive as
 * an XML document whose child elements are turned, one small builder per data kind, into a single
 * ContentProviderOperation batch that a raw-contact insert heads for each contact. A default
 * account is probed once and cached in static fields, which addContact and addGroup share when a
 * request names no account. Results go back as plain strings (ids, counts or "-1"), which
 * handleRequest prefixes with "raw:" for every action except the two queries.
 */
package com.weltator.fonego;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Contact {
	/**
	 * Cached default account, shared by addContact and addGroup and filled lazily by
	 * getDefaultAccount; both callers probe again whenever the cached name is null or empty, so an
	 * empty name from the provider causes a new probe on each such request.
	 */
	private static String mDefaultAccountName = null;
	private static String mDefaultAccountType = null;

	/**
	 * Returns the reply string for one request: "raw:"-prefixed results for add, update, delete
	 * and add_group, a JSON string for raw_query, Query.blobQuery's string as-is for blob_query,
	 * and "" for an unknown host or missing cols.
	 */
	public static String handleRequest(Uri uri) {
		int action = -1;
		String ret = "";
		String path = uri.getHost();
		String contactUri = uri.getQueryParameter("uri");
		String cols = uri.getQueryParameter("cols");
		String where = uri.getQueryParameter("where");
		String order = uri.getQueryParameter("order");
		// Local action codes; an unrecognised host leaves action at -1, which falls through to the
		// default branch.
		final int RawQuery = 0;
		final int BlobQuery = 1;
		final int AddContact = 2;
		final int UpdContact = 3;
		final int DelContact = 4;
		final int AddGroup = 5;


		switch (path) {
		case "raw_query":
			action = RawQuery;
			break;
		case "blob_query":
			action = BlobQuery;
			break;
		case "add_contact":
			action = AddContact;
			break;
		case "update_contact":
			action = UpdContact;
			break;
		case "delete":
			action = DelContact;
			break;
		case "add_group":
			action = AddGroup;
			break;
		}
		
		switch (action) {
		case UpdContact:
			ret = "raw:" + updateContact(uri);
			break;
		case AddContact:
			ret = "raw:" + addContact(uri);
			break;
		case RawQuery:
			// Queries run only when cols is non-empty; otherwise ret stays "".
			if (cols != null && cols.length() > 0) {
				JSONObject jo;
				// A cols of "," splits to an empty array and "*" or a leading empty name gives the
				// same result: a null projection, which asks for all columns; empty where and
				// order also become null.
				String[] col_array = cols.split(",");
				jo = Query.rawQuery(contactUri, 
				(col_array.length==0 || col_array[0].length()==0 || col_array[0].equals("*"))?null:col_array, 
					(where==null || where.length()==0)?null:where, 
					(order==null || order.length()==0)?null:order);
				// The permission is checked after the query has run, so the query's JSON is still
				// returned, only with an added "error" key when READ_CONTACTS is denied to this
				// package.
				if (FoneService.mContext.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, FoneService.mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
					try {
						Log.e("FoneGo", " not granted");
						jo.put("error", "not granted");
					} catch (Exception e) {
						Log.e("FoneGo", "can not handle json exception: " + e.toString());
					}
				}

				ret = jo.toString();
			}


			break;
		case BlobQuery:
			// Same column, where and order handling as raw_query, plus the blobs parameter passed
			// through; the result gets no "raw:" prefix.
			if (cols != null && cols.length() > 0) {
				String[] col_array = cols.split(",");
				String blobs = uri.getQueryParameter("blobs");

				ret = Query.blobQuery(contactUri, 
				(col_array.length==0 || col_array[0].length()==0 || col_array[0].equals("*"))?null:col_array, 
					(where==null || where.length()==0)?null:where, 
					(order==null || order.length()==0)?null:order,
					blobs);
			}
			break;
		case DelContact:
			ret = "raw:" + deleteContact(uri);
			break;
		case AddGroup:
			ret = "raw:"  + addGroup(uri);
			break;
		// Reached for any host other than the six above; the caller receives "".
		default:
			Log.e("FoneGo", "Contact Invalid query: " + path);
		}
		return ret;

	}

	/**
	 * Returns "contacts,groups" deleted counts, e.g. "12,3", when no id is given; any id value
	 * returns "failed" without deleting anything.
	 */
	private static String deleteContact(Uri uri) {
		String ids = uri.getQueryParameter("id");
		int ret = 0;
		int group_ret = 0;
		String contacts_deleted = "failed";
		String groups_deleted = "failed";

		if (ids == null || ids.length() <= 0) {
			// A null selection removes every raw contact and then every group the provider lets
			// this caller delete.
			ret = FoneService.CONTENT_RESOLVER.delete(RawContacts.CONTENT_URI, null, null);
			Log.e("FoneGo", "Number of rows deleted:" + ret);
			contacts_deleted = String.valueOf(ret);

			group_ret = FoneService.CONTENT_RESOLVER.delete(Groups.CONTENT_URI, null, null);
			Log.e("FoneGo", "Number of rows deleted:" + group_ret);
			groups_deleted = String.valueOf(group_ret);
		} else {
			// Deleting selected ids is not supported
			return "failed";
		}
		
		return contacts_deleted + "," + groups_deleted;
	}

	/**
	 * Fills mDefaultAccountType and mDefaultAccountName, first from a throwaway raw contact and,
	 * if both are still null, from the device's account list.
	 */
	private static void getDefaultAccount() {
		try {
			// Insert an empty raw contact to see which account the provider assigns by default
			ContentValues cv = new ContentValues();
			cv.put(RawContacts.ACCOUNT_NAME, "");
			cv.put(RawContacts.ACCOUNT_TYPE, "");
			Uri uri = FoneService.CONTENT_RESOLVER.insert(RawContacts.CONTENT_URI, cv);

			// The new row's id is the last path segment of the returned URI; it is needed to read
			// back the account columns the provider stored.
			long rawContactId = ContentUris.parseId(uri);

			Cursor c = FoneService.CONTENT_RESOLVER.query(RawContacts.CONTENT_URI, new String[] {
				RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME
			}, RawContacts._ID + "=?", new String[] {
				String.valueOf(rawContactId)
			}, null);

			// Columns may come back null or empty; only both-null triggers the AccountManager
			// fallback below.
			if (c.moveToFirst() && !c.isAfterLast()) {
				mDefaultAccountType = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_TYPE));
				mDefaultAccountName = c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME));
			}
			// The probe row is removed again so it does not persist as an empty contact; an
			// exception anywhere above skips straight to the log.
			FoneService.CONTENT_RESOLVER.delete(uri, null, null);
			c.close();
		} catch (Exception e) {
			Log.v("FoneGo", "Can not get the default account type");
		}

		if (mDefaultAccountName == null && mDefaultAccountType == null) {
			// The authenticator types and accounts are only logged; they do not affect the choice.
			AuthenticatorDescription[] ads = AccountManager.get(FoneService.mContext).getAuthenticatorTypes();
			for (int i = 0; i < ads.length; i++) {
				Log.i("FoneGo", "auth: " + ads[i].toString());
			}

			Account[] accounts = AccountManager.get(FoneService.mContext).getAccounts();

			for (Account account : accounts) {
				Log.i("FoneGo", "Account type: " + account.type + ", name: " + account.name);
			}

			// The last account returned is used; with no accounts both fields stay null and
			// inserts go ahead with null account columns.
			if (accounts.length > 0) {
				mDefaultAccountType = accounts[accounts.length - 1].type;
				mDefaultAccountName = accounts[accounts.length - 1].name;
			}
		}
	}

	/**
	 * Adds at most one StructuredName data row for the contact, linked by back reference to the
	 * raw contact insert at raw_contact_id_index.
	 */
	private static void buildNames(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, String > m = new HashMap < String, String > ();
		// The disp_name value is written into the column Nickname.NAME names, inside this
		// StructuredName row.
		m.put("disp_name", Nickname.NAME);
		m.put("given_name", StructuredName.GIVEN_NAME);
		m.put("family_name", StructuredName.FAMILY_NAME);
		m.put("prefix", StructuredName.PREFIX);
		m.put("middle_name", StructuredName.MIDDLE_NAME);
		m.put("suffix", StructuredName.SUFFIX);
		m.put("phoetic_given_name", StructuredName.PHONETIC_GIVEN_NAME);
		m.put("phoetic_middle_name", StructuredName.PHONETIC_MIDDLE_NAME);
		m.put("phoetic_family_name", StructuredName.PHONETIC_FAMILY_NAME);

		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
		.withValueBackReference(Data.RAW_CONTACT_ID, raw_contact_id_index)
			.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

		Iterator < Map.Entry < String, String > > it = m.entrySet().iterator();
		// Stays true while no name field has been set
		boolean bNameEmpty = true;

		// Visits every map entry once; HashMap order does not matter because each entry sets a
		// different column.
		for (int i = 0; i < m.size(); i++) {
			Map.Entry < String, String > pairs = it.next();
			String k = pairs.getKey();
			String v = pairs.getValue();

			// Searches all descendants of the contact element and uses only the first match's
			// value attribute; later elements with the same tag are ignored.
			NodeList nl = contact.getElementsByTagName(k);
			if (nl.getLength() > 0) {
				Element field = (Element) nl.item(0);
				if (field.getNodeType() == Node.ELEMENT_NODE) {
					String value = field.getAttribute("value");
					if (value.length() > 0) {
						builder.withValue(v, value);
						bNameEmpty = false;
					}
				}
			}
		}
		// A contact with no non-empty name value gets no name row at all, rather than an empty
		// one.
		if (!bNameEmpty) {
			ops.add(builder.build());
		}

	}

	/**
	 * Copies each mapped attribute of one XML element into the builder and returns true when at
	 * least one was set, so callers can drop empty rows.
	 */
	private static boolean buildFields(ContentProviderOperation.Builder builder, Element field, Map < String, FieldProp > m) {
		Iterator < String > it = m.keySet().iterator();
		boolean bEmpty = true;
		int i;
		for (i = 0; i < m.size(); i++) {
			String k = it.next();
			FieldProp fp = m.get(k);
			// DOM getAttribute returns "" for an absent attribute, so missing and empty attributes
			// are treated alike.
			String v = field.getAttribute(k);

			if (v.length() > 0) {
				if (fp.isInt) {
					// A non-numeric value for an int column throws NumberFormatException; in
					// addContact that reaches the outer catch, the batch is never applied and "-1"
					// is returned.
					builder.withValue(fp.name, Integer.parseInt(v));
				} else {
					builder.withValue(fp.name, v);
				}
				bEmpty = false;
			}
		}

		return !bEmpty;
	}

	/**
	 * Produces one data row of the given mimetype per matching element, e.g. two phone elements
	 * give two Phone rows, all back-referencing the same raw contact insert.
	 */
	private static void buildFromTagAttribute(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index, String mimetype, String tag, Map < String, FieldProp > m) {
		ContentProviderOperation.Builder builder = null;
		NodeList nl = contact.getElementsByTagName(tag);

		for (int j = 0; j < nl.getLength(); j++) {
			Element field = (Element) nl.item(j);
			if (field.getNodeType() == Node.ELEMENT_NODE) {
				// A fresh builder per element keeps each element's attributes in its own row.
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, raw_contact_id_index)
					.withValue(Data.MIMETYPE, mimetype);
				if (buildFields(builder, field, m)) {
					ops.add(builder.build());
				}
			}
		}
	}

	/**
	 * Example: a phone element with number="555" type="2" yields a Phone row with NUMBER "555" and
	 * TYPE as the integer 2; type and primary are the attributes parsed as integers.
	 */
	private static void buildPhones(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("number", new FieldProp(Phone.NUMBER));
		m.put("type", new FieldProp(Phone.TYPE, true));
		m.put("label", new FieldProp(Phone.LABEL));
		m.put("primary", new FieldProp(Phone.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Phone.CONTENT_ITEM_TYPE, "phone", m);
	}

	private static void buildEvents(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("date", new FieldProp(Event.START_DATE));
		m.put("type", new FieldProp(Event.TYPE, true));
		m.put("label", new FieldProp(Event.LABEL));
		m.put("primary", new FieldProp(Event.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Event.CONTENT_ITEM_TYPE, "event", m);
	}

	private static void buildIdentities(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("identity", new FieldProp(Identity.IDENTITY));
		m.put("namespace", new FieldProp(Identity.NAMESPACE));
		m.put("primary", new FieldProp(Identity.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Identity.CONTENT_ITEM_TYPE, "identity", m);
	}

	private static void buildIMs(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("data", new FieldProp(Im.DATA));
		m.put("str", new FieldProp(Im.CUSTOM_PROTOCOL));
		m.put("protocol", new FieldProp(Im.PROTOCOL));
		m.put("label", new FieldProp(Im.LABEL));
		m.put("type", new FieldProp(Im.TYPE, true));
		// Identity.IS_PRIMARY is used for the im primary flag; protocol stays a string column
		// here.
		m.put("primary", new FieldProp(Identity.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Im.CONTENT_ITEM_TYPE, "im", m);
	}

	private static void buildNicknames(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("name", new FieldProp(Nickname.NAME));
		m.put("label", new FieldProp(Nickname.LABEL));
		m.put("type", new FieldProp(Nickname.TYPE, true));
		m.put("primary", new FieldProp(Nickname.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Nickname.CONTENT_ITEM_TYPE, "nickname", m);
	}

	private static void buildNotes(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("note", new FieldProp(Note.NOTE));
		m.put("primary", new FieldProp(Note.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Note.CONTENT_ITEM_TYPE, "note", m);
	}

	private static void buildOrganizations(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("company", new FieldProp(Organization.COMPANY));
		m.put("title", new FieldProp(Organization.TITLE));
		m.put("department", new FieldProp(Organization.DEPARTMENT));
		m.put("description", new FieldProp(Organization.JOB_DESCRIPTION));
		m.put("symbol", new FieldProp(Organization.SYMBOL));
		m.put("phonetic", new FieldProp(Organization.PHONETIC_NAME));
		m.put("location", new FieldProp(Organization.OFFICE_LOCATION));
		// The style attribute is passed to PHONETIC_NAME_STYLE as a string, not parsed as an
		// integer.
		m.put("style", new FieldProp(Organization.PHONETIC_NAME_STYLE));
		m.put("type", new FieldProp(Organization.TYPE, true));
		m.put("label", new FieldProp(Organization.LABEL));
		m.put("primary", new FieldProp(Organization.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Organization.CONTENT_ITEM_TYPE, "org", m);
	}

	private static void buildRelations(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("name", new FieldProp(Relation.NAME));
		m.put("label", new FieldProp(Relation.LABEL));
		m.put("type", new FieldProp(Relation.TYPE, true));
		m.put("primary", new FieldProp(Relation.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Relation.CONTENT_ITEM_TYPE, "relation", m);
	}

	private static void buildSips(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("address", new FieldProp(SipAddress.SIP_ADDRESS));
		m.put("type", new FieldProp(SipAddress.TYPE, true));
		m.put("label", new FieldProp(SipAddress.LABEL));
		m.put("primary", new FieldProp(SipAddress.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, SipAddress.CONTENT_ITEM_TYPE, "sip", m);
	}

	private static void buildPostals(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("address", new FieldProp(StructuredPostal.FORMATTED_ADDRESS));
		m.put("street", new FieldProp(StructuredPostal.STREET));
		m.put("boxnumber", new FieldProp(StructuredPostal.POBOX));
		m.put("neighborhood", new FieldProp(StructuredPostal.NEIGHBORHOOD));
		m.put("city", new FieldProp(StructuredPostal.CITY));
		m.put("region", new FieldProp(StructuredPostal.REGION));
		m.put("postcode", new FieldProp(StructuredPostal.POSTCODE));
		m.put("country", new FieldProp(StructuredPostal.COUNTRY));
		m.put("type", new FieldProp(StructuredPostal.TYPE, true));
		m.put("label", new FieldProp(StructuredPostal.LABEL));
		m.put("primary", new FieldProp(StructuredPostal.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, StructuredPostal.CONTENT_ITEM_TYPE, "postal", m);
	}

	private static void buildWebsites(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("url", new FieldProp(Website.URL));
		m.put("type", new FieldProp(Website.TYPE, true));
		m.put("label", new FieldProp(Website.LABEL));
		m.put("primary", new FieldProp(Website.IS_PRIMARY, true));
		buildFromTagAttribute(contact, ops, raw_contact_id_index, Website.CONTENT_ITEM_TYPE, "website", m);
	}

	/**
	 * Email rows accept address, type, label and name; there is no primary attribute for this
	 * kind.
	 */
	private static void buildEmails(Element contact, ArrayList < ContentProviderOperation > ops, int raw_contact_id_index) {
		Map < String, FieldProp > m = new HashMap < String, FieldProp > ();
		m.put("address", new FieldProp(Email.ADDRESS));
		m.put("type", new FieldProp(Email.TYPE, true));
		m.put("label", new FieldProp(Email.LABEL));
		m.put("name", new FieldProp(Email.DISPLAY_NAME));

		buildFromTagAttribute(contact, ops, raw_contact_id_index, Email.CONTENT_ITEM_TYPE, "email", m);
	}

	
	/**
	 * Parses the detail parameter as XML, queues inserts for every contact element and applies
	 * them in one batch, returning the new raw contact ids comma-joined, "invalid format" on a
	 * parse error, or "-1" on any later failure.
	 */
	public static String addContact(Uri uri) {
		DocumentBuilder db = null;
		Document doc = null;

		String contactUri = uri.getQueryParameter("uri");
		String detail = uri.getQueryParameter("detail");

		Log.v("FoneGo", "contact detail: " + detail);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			// A missing detail parameter throws here on the null string and is reported as
			// "invalid format".
			doc = db.parse(new ByteArrayInputStream(detail.getBytes("utf-8")));
		} catch (Exception e) {
			Log.v("FoneGo", "Exception while pars detail info: " + e.toString());
			return "invalid format";
		}

		try {
			Element root = doc.getDocumentElement();
			NodeList contacts = root.getElementsByTagName("contact");
			String ret;
			String account_name = null;
			String account_type = null;
			NodeList nl_account, nl_type;
			Element account;
			ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ();

			// Non-element nodes are skipped with a log; every contact element contributes one raw
			// contact and its data rows to the shared ops list.
			for (int i = 0; i < contacts.getLength(); i++) {
				Node node = contacts.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					Log.e("FoneGo", "Something wrong in contact info");
					continue;
				}

				Element contact = (Element) contacts.item(i);

				nl_account = contact.getElementsByTagName("account_name");
				nl_type = contact.getElementsByTagName("account_type");
				account_name = null;
				account_type = null;

				// Both account_name and account_type elements must be present; otherwise both stay
				// null and the default account is used.
				if (nl_account != null && nl_account.getLength() > 0 && nl_type != null && nl_type.getLength() > 0) {
					if (nl_account.item(0).getNodeType() == Node.ELEMENT_NODE) {
						account = (Element) nl_account.item(0);
						account_name = account.getAttribute("value");
					}

					if (nl_type.item(0).getNodeType() == Node.ELEMENT_NODE) {
						account = (Element) nl_type.item(0);
						account_type = account.getAttribute("value");
					}
				}

				// A partially given account (one empty value) is discarded as a whole, so name and
				// type always come from the same source.
				if (account_name == null || account_name.length() == 0 ||
					account_type == null || account_type.length() == 0) {
					if (mDefaultAccountName == null || mDefaultAccountName.length() == 0) {
						getDefaultAccount();
					}
					account_name = mDefaultAccountName;
					account_type = mDefaultAccountType;
				}

				// This insert must precede the contact's data rows, because their back references
				// point to its position in ops.
				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, account_type)
					.withValue(RawContacts.ACCOUNT_NAME, account_name)
					.build());

				// Data rows refer back to the raw contact inserted above
				int raw_contact_id_index = ops.size() - 1;
				// Each builder appends only non-empty rows, so a contact with no fields besides
				// its account still yields a bare raw contact.
				buildNames(contact, ops, raw_contact_id_index);
				buildPhones(contact, ops, raw_contact_id_index);
				buildEvents(contact, ops, raw_contact_id_index);
				buildEmails(contact, ops, raw_contact_id_index);
				// Called with no arguments, so it cannot add rows to ops.
				buildGroupMemberShip();
				buildIdentities(contact, ops, raw_contact_id_index);
				buildIMs(contact, ops, raw_contact_id_index);
				buildNicknames(contact, ops, raw_contact_id_index);
				buildNotes(contact, ops, raw_contact_id_index);
				buildOrganizations(contact, ops, raw_contact_id_index);
				buildPostals(contact, ops, raw_contact_id_index);
				buildSips(contact, ops, raw_contact_id_index);
				buildWebsites(contact, ops, raw_contact_id_index);
				buildRelations(contact, ops, raw_contact_id_index);

				// Photo errors are caught here so a bad path or read failure drops only the photo
				// while the contact's other rows stay queued.
				try {
					nl_account = contact.getElementsByTagName("photo");
					if (nl_account.getLength() > 0) {
						if (nl_account.item(0).getNodeType() == Node.ELEMENT_NODE) {
							account = (Element) nl_account.item(0);
							// The account and nl_account variables are reused here to hold the
							// photo element and its value attribute, a file path on the device.
							String photoPath = account.getAttribute("value");
							Log.d("FoneGo", "photo path " + photoPath);
							if (photoPath != null && photoPath.length() > 0) {
								try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(photoPath))) {
									// The buffer is sized from available() and filled with a
									// single read; the photo row is added only when that read
									// returned exactly the expected byte count.
									int file_length = bis.available();
									byte[] buf = new byte[file_length];
									int data_read = bis.read(buf);
									if (data_read == file_length) {
										ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
											.withValueBackReference(Data.RAW_CONTACT_ID, raw_contact_id_index)
											.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
											.withValue(Photo.PHOTO, buf)
											.build());
									}
								}

							}

						}
					}
				} catch (Exception e) {
					Log.e("FoneGo", "Exception while handling photo: " + e.getMessage());
				}


			}

			try {
				// All contacts go to the provider in one applyBatch call; if it throws, no ids are
				// returned and the reply is "-1".
				ContentProviderResult cpr[] = FoneService.CONTENT_RESOLVER.applyBatch(ContactsContract.AUTHORITY, ops);
				ret = "";
				for (ContentProviderResult cb : cpr) {
					if (cb == null || cb.uri == null) {
						continue;
					}
					Log.v("FoneGo", "result after inserting: " + cb.toString());
					// Only results for raw contact inserts are reported; data row results are
					// skipped, so two contacts give something like "41,42".
					if (cb.uri.toString().contains("/raw_contacts/")) {
						if (ret.length() > 0) {
							ret += ",";
						}

						ret += String.valueOf(ContentUris.parseId(cb.uri));
					}
				}
				// With no contact elements the batch is empty and "" is returned.
				return ret;
			} catch (Exception e) {
				Log.e("FoneGo", "Exception while apply batch: " + e.getMessage());
				return "-1";
			}
		} catch (Exception e) {
			Log.e("FoneGo", "Exception while insert contact: " + e.toString());
			e.printStackTrace();
			return "-1";
		}
	}


	/**
	 * Inserts one GroupMembership data row tying raw contact cid to group gid, returning true when
	 * the one-operation batch applies.
	 */
	private static boolean moveContacts2Group(long cid, long gid) {
		Log.e("FoneGo", "ready to add " + cid + " to group " + gid);
		ContentProviderOperation.Builder builder;
		ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ();

		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
		.withValue(GroupMembership.RAW_CONTACT_ID, (int) cid)
			.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		// The group id is stored as a string value; the raw contact id above is narrowed to int.
		builder.withValue(GroupMembership.GROUP_ROW_ID, String.valueOf(gid));
		ops.add(builder.build());

		try {
			FoneService.CONTENT_RESOLVER.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e("FoneGo", "Exception while move contact to group: " + e.toString());
		}
		return false;
	}

	/**
	 * Returns the _ID of the first row the groups query yields in the provider's default order, or
	 * 0 when there are no groups or that id is not positive.
	 */
	private static long maxGroupID() {
		long ret_max = 0;

		Cursor c = FoneService.CONTENT_RESOLVER.query(Groups.CONTENT_URI, new String[] {
			Groups._ID
		}, null, null, null);

		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex(Groups._ID));
			if (id > 0) {
				ret_max = id;
			}
		}

		c.close();
		return ret_max;
	}

	/**
	 * Maps one XML attribute to a provider column; isInt makes buildFields store the value as an
	 * Integer instead of a String.
	 */
	private static class FieldProp {
		public boolean isInt;
		public String name;
		FieldProp(String name) {
			this.name = name;
			isInt = false;
		}

		FieldProp(String name, boolean isInt) {
			this.name = name;
			this.isInt = isInt;
		}
	}

	/**
	 * Creates a group titled by the name parameter in the given or default account, then adds each
	 * listed raw contact id to it; returns the new group id or "-1".
	 */
	public static String addGroup(Uri uri) {
		String ret;

		String groupName = uri.getQueryParameter("name");
		String account_type = uri.getQueryParameter("account_type");
		String account_name = uri.getQueryParameter("account_name");
		String contacts_str = uri.getQueryParameter("contacts");

		ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ();

		// Same rule as addContact: both account values must be non-empty or the cached default
		// account is used.
		if (account_type == null || account_type.length() <= 0 ||
			account_name == null || account_name.length() <= 0) {
			if (mDefaultAccountName == null || mDefaultAccountName.length() == 0) {
				getDefaultAccount();
			}
			account_type = mDefaultAccountType;
			account_name = mDefaultAccountName;
		}

		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Groups.CONTENT_URI)
		.withValue(Groups.ACCOUNT_TYPE, account_type)
			.withValue(Groups.ACCOUNT_NAME, account_name);

		try {
			// Checked before any insert, so a request without a name creates nothing.
			if (groupName == null || groupName.length() <= 0) {
				Log.e("FoneGo", "finished");
				return "-1";
			}

			Log.e("FoneGo", "to add group: " + groupName);
			builder.withValue(Groups.TITLE, groupName);
			ops.add(builder.build());
			ContentProviderResult cpr[] = FoneService.CONTENT_RESOLVER.applyBatch(ContactsContract.AUTHORITY, ops);

			Log.v("FoneGo", "result after adding a group: " + cpr[0].toString());
			if (cpr[0] == null || cpr[0].uri == null) {
				Log.e("FoneGo", "finished");
				return "-1";
			}

			// The new group's id is read from the result URI and reused as the target of each
			// membership insert below.
			ret = String.valueOf(ContentUris.parseId(cpr[0].uri));
			if (contacts_str != null && contacts_str.length() > 0) {
				String[] ids = contacts_str.split(",");
				// Example: contacts="3,x,7" adds memberships for 3 and 7 and logs "x";
				// moveContacts2Group's boolean result is not checked, so failed memberships still
				// leave the group id as the reply.
				for (String contact_id : ids) {
					try {
						int cid = Integer.parseInt(contact_id);
						moveContacts2Group(cid, Long.parseLong(ret));
					} catch (NumberFormatException e) { // the group stands; the other contacts still join it
						Log.e("FoneGo", "Invalid contact id: " + contact_id);
					}
				}
			}
			return ret;
		} catch (Exception e) {
			Log.e("FoneGo", "Exception: " + e.getMessage());
			ret = "-1";
		}
		Log.e("FoneGo", "finished");

		return ret;
	}

	/**
	 * Builds the ContentValues for a StructuredName update from request parameters; the result is
	 * empty when no recognised name parameter has a non-empty value.
	 */
	public static ContentValues updateContactNames(HashMap < String, String > hm) {
		ContentValues values = new ContentValues();

		Map < String, String > m = new HashMap < String, String > ();

		// Updates use the key display_name mapped to DISPLAY_NAME, while addContact reads
		// disp_name.
		m.put("display_name", StructuredName.DISPLAY_NAME);
		m.put("given_name", StructuredName.GIVEN_NAME);
		m.put("family_name", StructuredName.FAMILY_NAME);
		m.put("prefix", StructuredName.PREFIX);
		m.put("middle_name", StructuredName.MIDDLE_NAME);
		m.put("suffix", StructuredName.SUFFIX);
		m.put("phoetic_given_name", StructuredName.PHONETIC_GIVEN_NAME);
		m.put("phoetic_middle_name", StructuredName.PHONETIC_MIDDLE_NAME);
		m.put("phoetic_family_name", StructuredName.PHONETIC_FAMILY_NAME);

			
		Iterator < Map.Entry < String, String > > it = m.entrySet().iterator();

		for (int i = 0; i < m.size(); i++) {
			Map.Entry < String, String > pairs = it.next();
			String k = pairs.getKey();
			String v = pairs.getValue();

			// Parameters not in the map, such as id, are ignored; empty values are skipped rather
			// than clearing a column.
			if (hm.containsKey(k) && hm.get(k).length() > 0) {
				values.put(v, hm.get(k));
			}
		}


		// The mimetype is added only when some name is present, so values.size() == 0 still means
		// nothing to update.
		if (values.size() > 0) {
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		}

		return values;
	}
	
	/**
	 * Takes no arguments and has an empty body, so group memberships are only written through
	 * addGroup's contacts parameter.
	 */
	private static void buildGroupMemberShip() {
		
	}

	/**
	 * Updates the StructuredName row of the raw contact given by id and returns the number of rows
	 * changed as a string.
	 */
	public static String updateContact(Uri uri) {
		String id = uri.getQueryParameter("id");
		HashMap < String, String > hm = new HashMap < String, String > ();
		// Every query parameter is copied into the map; updateContactNames picks out the name
		// keys.
		for (String key : uri.getQueryParameterNames()) {
			hm.put(key, uri.getQueryParameter(key));
		}
		ContentValues values = updateContactNames(hm);
		// Returns "0" without touching the provider when id is missing or no name fields were
		// supplied.
		if (id == null || id.length() == 0 || values.size() == 0) {
			return "0";
		}
		// Example: id=5 with given_name=A updates the name row whose raw contact id is 5; a
		// contact without a StructuredName row matches nothing and returns "0".
		return String.valueOf(FoneService.CONTENT_RESOLVER.update(Data.CONTENT_URI, values,
			Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] {
				id, StructuredName.CONTENT_ITEM_TYPE
			}));
	}

}
