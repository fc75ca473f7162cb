/*
 * Converts list JSON to ContactList, GroupList and GroupMemberList objects and back with Gson.
 * parseListResponse unwraps a web-service reply's success member through the three response
 * classes, while parseListFile and packListFile read and write the bare list; both parsers first
 * check the text for a failure reply. The curType field is set by the list parse and pack calls
 * and reset to -1 before they return, and the adapters read it to pick classes, so calls on one
 * instance must not overlap. The latest call's outcome is kept in lastFailure and read through
 * getLastError.
 */
package com.milalia.eptt.jcommon.lists;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.core.common.WebserviceFailureResponse;
import com.milalia.eptt.core.common.WebserviceRequest;
import com.milalia.eptt.core.platform.Debug;

public class ListParser {
	/**
	 * Reply shape Gson fills from a web-service response: success holds the list, failure the
	 * error. The List constructor sets success only when the list type matches (0 here, 1 for
	 * groups, 3 for members) and otherwise leaves it null.
	 */
	public class ListContactsResponse {
		public WebserviceRequest.Authenticator auth;
		public WebserviceFailureResponse.Failure failure;
		public ContactList success;

		public ListContactsResponse() {}

		public ListContactsResponse(List list) {
			if (list != null && list.type == 0) {
				success = (ContactList)list;
			}
		}
	}

	public class ListGroupMembersResponse {
		public WebserviceRequest.Authenticator auth;
		public WebserviceFailureResponse.Failure failure;
		public GroupMemberList success;

		public ListGroupMembersResponse() {}

		public ListGroupMembersResponse(List list) {
			if (list != null && list.type == 3) {
				success = (GroupMemberList)list;
			}
		}
	}

	public class ListGroupsResponse {
		public WebserviceRequest.Authenticator auth;
		public WebserviceFailureResponse.Failure failure;
		public GroupList success;

		public ListGroupsResponse() {}

		public ListGroupsResponse(List list) {
			if (list != null && list.type == 1) {
				success = (GroupList)list;
			}
		}
	}

	private class ListAdapter
	implements JsonDeserializer<List>, JsonSerializer<List>, InstanceCreator<List>
	{
		public ListAdapter() {}

		@Override
		public JsonElement serialize(List src, java.lang.reflect.Type typeOfT, JsonSerializationContext context) {
			// Serializing by the runtime class writes the subclass's own fields, and because the
			// adapter is registered for List exactly, the nested call uses Gson's reflective
			// handling instead of coming back here.
			return context.serialize(src, src.getClass());
		}

		@Override
		public List deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();

			// The class comes from the JSON's own integer type member, not from curType, so that
			// member must be present; 0, 1 and 3 map to ContactList, GroupList and
			// GroupMemberList, while 2 or any other value logs and returns null.
			int type = jsonObject.get("type").getAsInt();

			String clazz = null;

			List list = null;

			switch (type) {
			case 0:
				clazz = "ContactList";
				break;
			case 1:
				clazz = "GroupList";
				break;
			case 2:
			default:
				Debug.debug0(Debug.WARN, "LIP: Fail List deserialize: " + type);
				break;
			case 3:
				clazz = "GroupMemberList";
			}

			Debug.debug0(Debug.WARN, "LIP: List deserialize: " + typeOfT + ": " + type + ": " + clazz);

			if (clazz != null) {
				try {
					// The concrete class is looked up by name in the core common package; a
					// missing class becomes a JsonParseException.
					list = (List)context.deserialize(jsonObject, Class.forName("com.milalia.eptt.core.common." + clazz));
				} catch (ClassNotFoundException cnfe) {
					Debug.debug0(Debug.WARN, "LIP: Fail List deserialize: " + type + ": " + cnfe);
					throw new JsonParseException("LIP: Fail List deserialize: " + type + ": " + cnfe, cnfe);
				}
			}

			return list;
		}

		@Override
		public List createInstance(java.lang.reflect.Type typeOfT) {
			List result = null;

			Debug.debug0(Debug.DEBUG, "LIP: List createInstance: " + typeOfT);

			// Unlike deserialize, the instance here follows curType, which is -1 outside a parse
			// and then gives null.
			switch (curType) {
			case 0:
				result = new ContactList();
				break;
			case 1:
				result = new GroupList();
				break;
			case 2:
			default:
				Debug.debug0(Debug.WARN, "LIP: Fail List createInstance: " + typeOfT + ": " + curType);
				break;
			case 3:
				result = new GroupMemberList();
			}

			return result;
		}
	}

	private class ListEntryAdapter
	implements JsonDeserializer<List.Entry>, JsonSerializer<List.Entry>, InstanceCreator<List.Entry>
	{
		public ListEntryAdapter() {}

		public JsonElement serialize(List.Entry src, java.lang.reflect.Type typeOfT, JsonSerializationContext context) {
			return context.serialize(src, src.getClass());
		}

		public List.Entry deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = null;

			if (json != null) {
				jsonObject = json.getAsJsonObject();
			}

			String clazz = null;

			List.Entry entry = null;

			// Entries carry no type member, so their class follows curType from the calling parse;
			// e.g. curType 3 loads GroupMemberList$Entry, the binary name of the nested class. A
			// null element or unsupported type returns null.
			switch (curType) {
			case 0:
				clazz = "ContactList";
				break;
			case 1:
				clazz = "GroupList";
				break;
			case 2:
			default:
				Debug.debug0(Debug.WARN, "LIP: Fail Entry deserialize: " + curType);
				break;
			case 3:
				clazz = "GroupMemberList";
			}

			if (clazz != null && jsonObject != null) {
				try {
					entry = (List.Entry)context.deserialize(jsonObject, Class.forName("com.milalia.eptt.core.common." + clazz + "$Entry"));
				} catch (ClassNotFoundException cnfe) {
					Debug.debug0(Debug.WARN, "LIP: Fail Entry deserialize: " + curType + ": " + cnfe);
					throw new JsonParseException("LIP: Fail Entry deserialize: " + curType + ": " + cnfe, cnfe);
				}
			}

			return entry;
		}

		public List.Entry createInstance(java.lang.reflect.Type typeOfT)
		{
			List.Entry result = null;

			Debug.debug0(Debug.DEBUG, "LIP: Entry createInstance: " + typeOfT);

			switch (curType) {
			case 0:
				result = new ContactList.Entry();
				break;
			case 1:
				result = new GroupList.Entry();
				break;
			case 2:
			default:
				Debug.debug0(Debug.WARN, "LIP: Fail Entry createInstance: " + typeOfT + ": " + curType);
				break;
			case 3:
				result = new GroupMemberList.Entry();
			}

			return result;
		}
	}

	private class MessageTemplateVariableAdapter
	implements JsonDeserializer<MessageTemplate.Variable>, JsonSerializer<MessageTemplate.Variable>, InstanceCreator<MessageTemplate.Variable>
	{
		public MessageTemplateVariableAdapter() {}

		public JsonElement serialize(MessageTemplate.Variable src, java.lang.reflect.Type typeOfT, JsonSerializationContext context) {
			return context.serialize(src, src.getClass());
		}

		public MessageTemplate.Variable deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = null;

			if (json != null) {
				jsonObject = json.getAsJsonObject();
			}

			int type = -1;

			// A null element leaves type at -1, which falls to the default branch and returns
			// null.
			if (jsonObject != null) {
				type = jsonObject.get("type").getAsInt();
			}

			String clazz = null;

			MessageTemplate.Variable entry = null;

			// The variable class is chosen by matching the JSON type member against the TYPE_
			// constants of MessageTemplate.Variable.
			switch (type) {
			case MessageTemplate.Variable.TYPE_STRING:
				clazz = "MessageTemplate.StringVariable";
				break;
			case MessageTemplate.Variable.TYPE_INT:
				clazz = "MessageTemplate.IntegerVariable";
				break;
			case MessageTemplate.Variable.TYPE_DECIMAL:
				clazz = "MessageTemplate.DecimalVariable";
				break;
			case MessageTemplate.Variable.TYPE_ENUM:
				clazz = "MessageTemplate.EnumerationVariable";
				break;
			case MessageTemplate.Variable.TYPE_DATE:
				clazz = "MessageTemplate.DateVariable";
				break;
			case MessageTemplate.Variable.TYPE_TIME:
				clazz = "MessageTemplate.TimeVariable";
				break;
			default:
				Debug.debug0(Debug.WARN, "LIP: Fail Entry deserialize: " + type + ", " + curType);
			}

			if (clazz != null && jsonObject != null) {
				try {
					entry = (MessageTemplate.Variable)context.deserialize(jsonObject, Class.forName("com.milalia.eptt.core.common." + clazz));
				} catch (ClassNotFoundException cnfe) {
					Debug.debug0(Debug.WARN, "LIP: MTV: Fail Entry deserialize: " + curType + ": " + cnfe);
					throw new JsonParseException("LIP: MTV: Fail Entry deserialize: " + curType + ": " + cnfe, cnfe);
				}
			}

			Debug.debug0(Debug.DEBUG, "LIP: MTV: deserialize result: " + entry);

			return entry;
		}

		public MessageTemplate.Variable createInstance(java.lang.reflect.Type typeOfT)
		{
			MessageTemplate.Variable entry = null;

			Debug.debug0(Debug.DEBUG, "LIP: MTV: Entry createInstance: " + typeOfT);

			switch (0) {
			case MessageTemplate.Variable.TYPE_STRING:
				entry = new MessageTemplate.StringVariable();
				break;
			case MessageTemplate.Variable.TYPE_INT:
				entry = new MessageTemplate.IntegerVariable();
				break;
			case MessageTemplate.Variable.TYPE_DECIMAL:
				entry = new MessageTemplate.DecimalVariable();
				break;
			case MessageTemplate.Variable.TYPE_ENUM:
				entry = new MessageTemplate.EnumerationVariable();
				break;
			case MessageTemplate.Variable.TYPE_DATE:
				entry = new MessageTemplate.DateVariable();
				break;
			case MessageTemplate.Variable.TYPE_TIME:
				entry = new MessageTemplate.TimeVariable();
				break;
			default:
				Debug.debug0(Debug.WARN, "LIP: MTV: Fail Entry createInstance: " + 0 + ", " + curType);
			}

			return entry;
		}
	}
	/**
	 * Replaced by the failure parsed from a reply and otherwise reset and set in place, so a
	 * reference from getLastError changes with later calls.
	 */
	private WebserviceFailureResponse.Failure lastFailure = new WebserviceFailureResponse.Failure();
	/**
	 * Only the List and List.Entry adapters are registered; both are inner classes reading this
	 * instance's curType.
	 */
	private Gson gson = new GsonBuilder()
	.registerTypeAdapter(List.class, new ListAdapter())
	.registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
	.create();

	private int curType;

	/**
	 * Reads a web-service reply of the given list type; e.g. type 1 goes through
	 * ListGroupsResponse and returns its success GroupList. A failure reply is stored and gives
	 * null, and a null body gives null with FAILURE_OTHER.
	 */
	public List parseListResponse(String data, int type) {
		lastFailure.reset();

		curType = type;

		List list = null;

		Debug.debug0(Debug.DEBUG, "LIP: parseListWebResponse: " + type + ": " + data);

		if (data == null) {
			lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
		} else {
			// The text is tried as a failure reply first; only when that yields null is it read as
			// a list.
			WebserviceFailureResponse.Failure failure = parseFailureResponse(data);
			if (failure != null) {
				Debug.debug0(Debug.WARN, "LIP: Fail parseListWebResponse: " + type + ": " + failure.code + ", " + failure.details + ": " + data);
				lastFailure = failure;

				// Cleared on this early return as on the normal one, so no later adapter call sees
				// a stale type.
				curType = -1;

				return null;
			}

			// Type 2 has no response parser and is recorded as failure FAILURE_OTHER. A body that
			// fails to parse returns null without recording a failure.
			switch (type) {
			case 0:
				list = parseListContactsResponse(data);
				break;
			case 1:
				list = parseListGroupsResponse(data);
				break;
			case 3:
				list = parseListGroupMembersResponse(data);
				break;
			case 2:
			default:
				lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
			}
		}

		curType = -1;

		return list;
	}

	/**
	 * Reads a bare list as packListFile writes it. The list class comes from the file's type
	 * member through ListAdapter, but entries follow the type argument, so the argument must match
	 * the file; type 2 or an unknown type gives FAILURE_OTHER.
	 */
	public List parseListFile(String data, int type) {
		lastFailure.reset();

		curType = type;

		List list = null;

		Debug.debug0(Debug.DEBUG, "LIP: parseListFile: " + type + ": " + data);

		if (data == null) {
			lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
		} else {
			WebserviceFailureResponse.Failure failure = parseFailureResponse(data);
			if (failure != null) {
				Debug.debug0(Debug.WARN, "LIP: Fail parseListFile: " + type + ": " + failure.code + ", " + failure.details + ": " + data);
				lastFailure = failure;

				curType = -1;

				return null;
			}

			try
			{
				switch (type) {
				case 0:
				case 1:
				case 3:
					// the registered ListAdapter picks the concrete list class
					list = gson.fromJson(data, List.class);
					break;
				case 2:
				default:
					lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
				}
			} catch (JsonSyntaxException e) {
				Debug.exception(e);
			}
		}

		curType = -1;

		return list;
	}

	/**
	 * Writes the format parseListFile reads back, with each list and entry serialized by its
	 * runtime class. A null list or type 2 gives null and code FAILURE_OTHER.
	 */
	public String packListFile(List list) {
		lastFailure.reset();

		String json = null;

		if (list == null) {
			lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
		} else {
			curType = list.type;

			// Each cast relies on the type code matching the list's class; a mismatch throws
			// ClassCastException.
			switch (list.type) {
			case 0:
				json = gson.toJson((ContactList)list);
				break;
			case 1:
				json = gson.toJson((GroupList)list);
				break;
			case 3:
				json = gson.toJson((GroupMemberList)list);
				break;
			case 2:
			default:
				lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
			}
		}

		curType = -1;

		Debug.debug1(Debug.DEBUG, "LIP: packListFile: ", json);

		return json;
	}

	/**
	 * A null request returns null with FAILURE_OTHER; curType is not touched because no list is
	 * involved.
	 */
	public String packWebserviceRequest(WebserviceRequest request) {
		lastFailure.reset();

		String json = null;

		if (request != null)
			json = gson.toJson(request);
		else {
			lastFailure.set(WebserviceFailureResponse.FAILURE_OTHER, null);
		}

		return json;
	}

	public WebserviceFailureResponse.Failure getLastError() {
		return lastFailure;
	}

	/**
	 * Returns a Failure only for a failure reply: the failure member when present, or a new
	 * FAILURE_OTHER failure when Gson yields null, as for empty input. A body without that member,
	 * or one that does not parse, gives null so the caller goes on to read it as a list.
	 */
	private WebserviceFailureResponse.Failure parseFailureResponse(String json) {
		WebserviceFailureResponse.Failure failure = null;
		if (json != null) {
			try {
				WebserviceFailureResponse response = gson.fromJson(json, WebserviceFailureResponse.class);

				if (response != null && response.failure != null)
					failure = response.failure;
				else if (response == null){
					failure = new WebserviceFailureResponse.Failure();
					failure.code = WebserviceFailureResponse.FAILURE_OTHER;
				}
			}
			catch (JsonSyntaxException e)
			{
				Debug.exception(e);
			}
		}

		return failure;
	}

	/**
	 * Returns the success list, or null when the reply has none or does not parse; the three
	 * response parsers differ in wrapper class and in the group step below.
	 */
	private List parseListContactsResponse(String json) {
		List list = null;

		if (json != null) {
			try {
				ListContactsResponse response = gson.fromJson(json, ListContactsResponse.class);
				if (response != null && response.success != null)
					list = response.success;
			}
			catch (JsonSyntaxException e)
			{
				Debug.exception(e);
			}
		}

		return list;
	}

	private List parseListGroupsResponse(String json) {
		List list = null;

		if (json != null) {
			try {
				ListGroupsResponse response = gson.fromJson(json, ListGroupsResponse.class);
				if (response != null && response.success != null) {
					// Group lists alone get updateGroupTypes called before being returned.
					response.success.updateGroupTypes();
					list = response.success;
				}
			}
			catch (JsonSyntaxException e)
			{
				Debug.exception(e);
			}
		}

		return list;
	}

	private List parseListGroupMembersResponse(String json) {
		List list = null;

		if (json != null) {
			try {
				ListGroupMembersResponse response = gson.fromJson(json, ListGroupMembersResponse.class);
				if (response != null && response.success != null)
					list = response.success;
			}
			catch (JsonSyntaxException e)
			{
				Debug.exception(e);
			}
		}

		return list;
	}
}
