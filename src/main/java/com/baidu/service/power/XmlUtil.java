/*
 * Reads and writes the XML that stores power modes and policies, using XmlPullParser to read and
 * XmlSerializer to write. The two parse entry points walk the event stream once. Each start tag
 * becomes a model object through a per-tag helper and is attached to the most recent parent object
 * held in a local variable, so a child tag must come after its parent. The two store entry points
 * write a root element, then recurse through each mode or policy, its profile, trigger, condition
 * and actions. Both directions take tag and attribute names from the shared constants, so renaming
 * one constant changes both the reader and the writer.
 */
package com.baidu.service.power;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only constants and static methods. It keeps no state between calls; each call works only
 * on the list and the parser or stream it is given.
 */
public class XmlUtil {
	/**
	 * Log tag used by every log call in this class.
	 */
	static final String TAG = "SmartPowerService";
	/**xml中的tag和属性名*/
	static final String XML_TAG_MODES = "modes";
	static final String XML_TAG_MODE = "mode";
	static final String XML_TAG_POLICYS = "policys";
	static final String XML_TAG_POLICY = "policy";
	static final String XML_TAG_PROFILE = "profile";
	static final String XML_TAG_PROFILE_ELEMENT = "element";
	static final String XML_TAG_TRIGGER	= "trigger";
	static final String XML_TAG_TRIGGER_INTENT = "triggerintent";	
	static final String XML_TAG_TRIGGER_ALARM = "alarm";
	static final String XML_TAG_ACTION_INTENT = "actionintent";
	static final String XML_TAG_CONDITION = "condition";
	static final String XML_TAG_ACTION = "action";
	/**
	 * Read with Integer.decode, so ids may be decimal, hex or octal: "0x1F" gives 31 and "010"
	 * gives 8.
	 */
	static final String XML_ATTRIBUTE_ID = "id";
	static final String XML_ATTRIBUTE_ACTIVE = "active";
	static final String XML_ATTRIBUTE_TYPE = "type";
	static final String XML_ATTRIBUTE_VISIBILITY = "visibility";
	static final String XML_ATTRIBUTE_RECOVERY = "recovery";
	/**
	 * Read with Integer.parseInt, so only plain decimal is accepted, for example "-5" gives -5.
	 */
	static final String XML_ATTRIBUTE_VALUE = "value";
	static final String XML_ATTRIBUTE_NAME = "name";
	static final String XML_ATTRIBUTE_ACTION = "action";
	static final String XML_ATTRIBUTE_TIME = "time";
	/**
	 * data1 and data2 are both parsed as decimal ints by parseCondition, so each must be present
	 * on every condition tag.
	 */
	static final String XML_ATTRIBUTE_DATA1 = "data1";
	static final String XML_ATTRIBUTE_DATA2 = "data2";
	/**
	 * This and autoclean go through Boolean.parseBoolean, so a missing attribute or any text other
	 * than "true" (in any case) gives false.
	 */
	static final String XML_ATTRIBUTE_DISABLE_DATA = "disabledata";
	static final String XML_ATTRIBUTE_AUTO_CLEAN = "autoclean";
	/* 对modes.xml进行解析 */
	static boolean parsePowerModes(ArrayList<PowerMode> powerModes, XmlPullParser xmlParser) {
		// Appends the modes from a modes document to whatever powerModes already holds. It returns
		// false on a parse or read error, but modes read before the error stay in the list.
		PowerMode powerMode = null;
		// profile holds the latest profile so that each later element tag attaches to it.
		Profile profile = null;
		ProfileElement element = null;
		Log.i(TAG, "start parse modes.xml");
		try {
			// Starts from the parser's current event, so the caller must already have set the
			// parser's input.
			int type = xmlParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				// Only start tags do any work. End tags and text are skipped, so nesting is
				// inferred purely from the order of tags.
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					Log.i(TAG, "tag = " + tag);
					if (XML_TAG_MODE.equals(tag)) {
						powerMode = parseMode(xmlParser);
						// The mode is added before its profile is read. The list holds this same
						// object, so the later setProfile call is visible through the list.
						powerModes.add(powerMode);
					}else if (XML_TAG_PROFILE.equals(tag)) {
						profile = parseProfile(xmlParser);
						// Needs a mode tag earlier in the document; the profile goes to the most
						// recently parsed mode.
						powerMode.setProfile(profile);
					}else if (XML_TAG_PROFILE_ELEMENT.equals(tag)) {
						element = parseProfileElement(xmlParser);
						profile.addProfileElement(element);
					}
					break;

				default:
					break;
				}
				// The helpers only read attributes and never advance the parser, so this call is
				// the only place the loop moves forward and no event is skipped.
				type = xmlParser.next();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Log.i(TAG, "end parse modes.xml");
		// Returned only when END_DOCUMENT was reached without a caught exception.
		return true;
	}
	/**对policys.xml进行解析*/
	static boolean parsePowerPolicys(ArrayList<Policy> powerPolicys, XmlPullParser xmlParser) {
		// These locals hold the latest parent of each kind for the attachment rules described in
		// the loop below.
		Policy policy = null;
		Trigger trigger = null;
		TriggerCondition condition = null;
		Action action = null;
		Intent intent = null;
		Profile profile = null;
		ProfileElement element = null;
		Log.i(TAG, "start parse policys.xml");
		try {
			int type = xmlParser.getEventType();
			// Each child attaches to the latest parent seen. Triggers, actions and profiles go to the
			// latest policy, conditions, trigger intents and alarms to the latest trigger, action
			// intents to the latest action, and elements to the latest profile. Document order must
			// match the nesting that serializePolicy writes.
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					Log.i(TAG, "tag = " + tag);
					if (XML_TAG_POLICY.equals(tag)) {
						policy = parsePolicy(xmlParser);
						// Added before its children are parsed; later setters change this same
						// object inside the list.
						powerPolicys.add(policy);
					}else if (XML_TAG_TRIGGER.equals(tag)) {
						trigger = parseTrigger(xmlParser);
						// Replaces any trigger set earlier on this policy, so only the last
						// trigger tag inside a policy is kept.
						policy.setTrigger(trigger);
					}else if (XML_TAG_TRIGGER_INTENT.equals(tag)) {
						// The cast needs the factory to have built a BroadcastTrigger for the
						// latest trigger's type, otherwise a ClassCastException reaches the
						// caller.
						intent = parseIntent(xmlParser);
						((BroadcastTrigger)trigger).setIntent(intent);
					}else if (XML_TAG_TRIGGER_ALARM.equals(tag)) {
						((AlarmTrigger)trigger).mTime = parseAlarm(xmlParser);
					}else if (XML_TAG_CONDITION.equals(tag)) {
						// A condition can attach to either trigger kind, because setCondition is
						// called on the base Trigger type.
						condition = parseCondition(xmlParser);
						trigger.setCondition(condition);
					}else if (XML_TAG_ACTION.equals(tag)) {
						action = parseAction(xmlParser);
						// addAction appends, so a policy collects all its action tags in document
						// order.
						policy.addAction(action);
					}else if (XML_TAG_ACTION_INTENT.equals(tag)) {
						intent = parseIntent(xmlParser);
						// Goes to the latest action; a second actionintent under the same action
						// replaces the first.
						action.setIntent(intent);
					}else if (XML_TAG_PROFILE.equals(tag)) {
						profile = parseProfile(xmlParser);
						// A profile is optional for a policy; policies without one keep whatever
						// Policy's constructor leaves in mProfile.
						policy.setProfile(profile);
					}else if (XML_TAG_PROFILE_ELEMENT.equals(tag)) {
						element = parseProfileElement(xmlParser);
						profile.addProfileElement(element);
					}
					break;

				default:
					break;
				}
				// Advances past the tag whose attributes were just read.
				type = xmlParser.next();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Log.i(TAG, "end parse policys.xml");
		// Returned only when the whole document was read; policies added before a failure stay in
		// the list either way.
		return true;
	}
	
	/**
	 * Reads the id, active, type and name attributes. The type selects the subclass: TYPE_NORMAL
	 * builds a NormalMode and TYPE_SUPER builds a SuperMode.
	 */
	private static PowerMode parseMode(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		PowerMode powerMode = null;
		Log.i(TAG, "start parse mode.");
		String id = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ID);
		String active = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ACTIVE);
		String type = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_TYPE);
		String name = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_NAME);
		Log.i(TAG, "parse mode. id = " + id + ", active = "
				+ active + ",type = " + type);
		// parseInt accepts decimal only; trigger and condition types use decode instead. A missing
		// type attribute makes parseInt throw NumberFormatException.
		int typeInt = Integer.parseInt(type);
		if (typeInt == PowerConstant.TYPE_NORMAL) {
			powerMode = new NormalMode();
		}else if (typeInt == PowerConstant.TYPE_SUPER) {
			powerMode = new SuperMode();
		}
		// The fields are set after the subclass is chosen, because the subclass depends on the
		// parsed type.
		powerMode.mType = typeInt;
		powerMode.mId = Integer.decode(id);
		powerMode.mIsActive = Boolean.parseBoolean(active);
		// Stays null when the attribute is absent.
		powerMode.mName = name;
		Log.i(TAG, "end parse mode.");
		return powerMode;
	}

	/**
	 * Ignores all attributes and returns an empty profile; its elements are added later by the
	 * parse loops.
	 */
	private static Profile parseProfile(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse profile.");
		Profile profile = new Profile();
		Log.i(TAG, "end parse profile.");
		return profile;
	}

	/**
	 * A missing id or value throws NumberFormatException; active and visibility default to false
	 * when absent.
	 */
	private static ProfileElement parseProfileElement(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse profileElement.");
		ProfileElement element = new ProfileElement();
		String id = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ID);
		String value = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_VALUE);
		String active = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ACTIVE);
		String visibility = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_VISIBILITY);
		Log.i(TAG, "parse profileElement. id = " + id + ", active = "
				+ active + ",value = " + value + ",visibility = " + visibility);
		element.mId = Integer.decode(id);
		element.mValue = Integer.parseInt(value);
		element.mIsActive = Boolean.parseBoolean(active);
		element.mVisibility = Boolean.parseBoolean(visibility);
		Log.i(TAG, "end parse profileElement.");
		return element;
	}

	/**
	 * Builds a policy from its attributes only. The trigger, actions and profile are attached
	 * afterwards by parsePowerPolicys.
	 */
	private static Policy parsePolicy(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse policy.");
		Policy policy = new Policy();
		String id = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ID);
		String name = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_NAME);
		String active = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ACTIVE);
		String visibility = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_VISIBILITY);
		String disableDataStr = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_DISABLE_DATA);
		String autoCleanStr = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_AUTO_CLEAN);
		Log.i(TAG, "parse policy. id = " + id + ", active = "
				+ active + ",name = " + name + ",visibility = " + visibility 
				+ ",disabledataStr = " + disableDataStr +",autoclean = " +autoCleanStr);
		// id goes through Integer.decode, so "0x10" gives 16; the four booleans below default to
		// false when absent.
		policy.mId = Integer.decode(id);
		policy.mName = name;
		policy.mIsActive = Boolean.parseBoolean(active);
		policy.mVisibility = Boolean.parseBoolean(visibility);
		policy.mDisableData = Boolean.parseBoolean(disableDataStr);
		policy.mAutoClean = Boolean.parseBoolean(autoCleanStr);
		Log.i(TAG, "end parse policy.");
		return policy;
	}

	/**
	 * Decodes the type first, because TriggerFactory uses it to choose the Trigger subclass that
	 * the later fields are set on.
	 */
	private static Trigger parseTrigger(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse trigger.");
		Trigger trigger = null;
		String id = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ID);
		String name = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_NAME);
		String type = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_TYPE);
		int typeInt = Integer.decode(type);
		trigger = TriggerFactory.createTrigger(typeInt);
		Log.i(TAG, "parse trigger. id = " + id + ",name = "
				+ name + ",type = " + type);
		trigger.mName = name;
		// Parsed after the factory call, so a bad id fails only after the trigger object has been
		// built.
		trigger.mId = Integer.decode(id);
		trigger.mType = typeInt;
		Log.i(TAG, "end parse trigger.");
		return trigger;
	}

	/**
	 * Copies only the action attribute into a new Intent; nothing else about the intent is stored
	 * in or read from the XML.
	 */
	private static Intent parseIntent(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse intent.");
		Intent intent = new Intent();
		String action = xmlParser.getAttributeValue(
				null, XML_ATTRIBUTE_ACTION);
		intent.setAction(action);
		Log.i(TAG, "end parse intent.");
		return intent;
	}

	/**
	 * Returns the time attribute unparsed, or null when it is absent. AlarmTrigger keeps it as
	 * text.
	 */
	private static String parseAlarm(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse alarm.");
		String time = xmlParser.getAttributeValue(
				null, XML_ATTRIBUTE_TIME);
		Log.i(TAG, "end parse alarm.");
		return time;
	}

	/**
	 * The type picks the condition class through ConditionFactory. The id and type go through
	 * decode, while data1 and data2 must be decimal.
	 */
	private static TriggerCondition parseCondition(
			XmlPullParser xmlParser) {
		TriggerCondition condition;
		Log.i(TAG, "start parse conidition.");
		String id = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ID);
		String type = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_TYPE);
		String data1 = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_DATA1);
		String data2 = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_DATA2);
		int typeInt = Integer.decode(type);
		condition = ConditionFactory.createCondition(typeInt);
		Log.i(TAG, "parse conidition. id = " + id
				+ ",type = " + type + ", data1 = " + data1  + ",data2 = " + data2);
		condition.mId = Integer.decode(id);
		condition.mType = typeInt;
		condition.mData1 = Integer.parseInt(data1);
		condition.mData2 = Integer.parseInt(data2);
		Log.i(TAG, "end parse conidition.");
		return condition;
	}

	/**
	 * Only id uses decode. For example, id="0x10" gives 16, but type="0x10" throws
	 * NumberFormatException.
	 */
	private static Action parseAction(
			XmlPullParser xmlParser) {
		Log.i(TAG, "start parse action.");
		Action action = new Action();
		String id = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_ID);
		String type = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_TYPE);
		String value = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_VALUE);
		String recovery = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_RECOVERY);
		Log.i(TAG, "parse action. id = " + id
				+ ",type = " + type + ",value = " + value  + ",recovery = " + recovery);
		action.mId = Integer.decode(id);
		action.mType = Integer.parseInt(type);
		action.mValue = Integer.parseInt(value);
		// The recovery attribute is stored as mRecoveryId and must be a decimal int.
		action.mRecoveryId = Integer.parseInt(recovery);
		Log.i(TAG, "end parse action.");
		return action;
	}

	/**
	 * Builds a new serializer on each call. The caller owns the stream and must close it. Failures
	 * are only printed, and the void return gives the caller no sign that the output may be
	 * partial.
	 */
	static void storePowerModes(ArrayList<PowerMode> powerModes, OutputStream outputStream) {
		Log.i(TAG, "start store modes.");
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = factory.newSerializer();
			serializer.setOutput(outputStream, null);
			// The second argument writes standalone="yes" into the XML declaration.
			serializer.startDocument("utf-8", true);
			serializer.startTag(null,XML_TAG_MODES);
			for (PowerMode powerMode : powerModes) {
				// Modes are written in list order, and an empty list yields an empty modes
				// element.
				serializeMode(serializer, powerMode);
			}
			serializer.endTag(null,XML_TAG_MODES);
			// endDocument closes any open tags and flushes the serializer's output.
			serializer.endDocument();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "end store modes.");
	}

	/**
	 * Has the same structure and error handling as storePowerModes, with a policys root element.
	 */
	static void storePowerPolicys(ArrayList<Policy> powerPolicys, OutputStream outputStream) {
		Log.i(TAG, "start store policys.");
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer = factory.newSerializer();
			serializer.setOutput(outputStream, null);
			serializer.startDocument("utf-8", true);
			serializer.startTag(null,XML_TAG_POLICYS);
			for (Policy policy : powerPolicys) {
				serializePolicy(serializer, policy);
			}
			serializer.endTag(null,XML_TAG_POLICYS);
			serializer.endDocument();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "end store policys.");
	}

	/**
	 * Nests the profile inside the mode tag, which matches the parser's rule that a profile
	 * belongs to the latest mode. Unlike a policy profile, this one is always written, so
	 * getProfile must not return null.
	 */
	private static void serializeMode(XmlSerializer serializer, PowerMode powerMode) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize mode.");
		serializer.startTag(null, XML_TAG_MODE);
		serializer.attribute(null, XML_ATTRIBUTE_ID, String.valueOf(powerMode.mId));
		serializer.attribute(null, XML_ATTRIBUTE_ACTIVE, String.valueOf(powerMode.mIsActive));
		serializer.attribute(null, XML_ATTRIBUTE_TYPE, String.valueOf(powerMode.mType));
		// String.valueOf on a null name writes the text "null", which a later parse reads back as
		// the name "null".
		serializer.attribute(null, XML_ATTRIBUTE_NAME, String.valueOf(powerMode.mName));
		serializeProfile(serializer, powerMode.getProfile());
		serializer.endTag(null, XML_TAG_MODE);
		Log.i(TAG, "end serialize mode.");
	}

	/**
	 * Opens the profile tag, writes its elements, then closes it, so each element appears after
	 * its profile as the parser expects.
	 */
	private static void serializeProfile(XmlSerializer serializer,
			Profile profile) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize profile.");
		serializer.startTag(null, XML_TAG_PROFILE);
		serializeProfileElements(serializer, profile.getProfileElements());
		serializer.endTag(null, XML_TAG_PROFILE);
		Log.i(TAG, "end serialize profile.");
	}

	/**
	 * Each element is written as an empty tag holding four attributes, which matches the
	 * attributes parseProfileElement reads.
	 */
	private static void serializeProfileElements(
			XmlSerializer serializer, ArrayList<ProfileElement> profileElements) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize profile element.");
		for (ProfileElement profileElement : profileElements) {
			serializer.startTag(null, XML_TAG_PROFILE_ELEMENT);
			serializer.attribute(null,XML_ATTRIBUTE_ID, String.valueOf(profileElement.mId));
			serializer.attribute(null,XML_ATTRIBUTE_ACTIVE, String.valueOf(profileElement.mIsActive));
			serializer.attribute(null,XML_ATTRIBUTE_VALUE, String.valueOf(profileElement.mValue));
			serializer.attribute(null,XML_ATTRIBUTE_VISIBILITY, String.valueOf(profileElement.mVisibility));
			serializer.endTag(null, XML_TAG_PROFILE_ELEMENT);
		}
		Log.i(TAG, "end serialize profile element.");
	}

	/**
	 * Writes the children in a fixed order: the trigger, then the actions, then the optional
	 * profile. Because they are nested, every trigger child comes before the first action tag.
	 */
	private static void serializePolicy(XmlSerializer serializer, Policy policy) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize policy.");
		serializer.startTag(null, XML_TAG_POLICY);
		serializer.attribute(null, XML_ATTRIBUTE_ID, String.valueOf(policy.mId));
		serializer.attribute(null, XML_ATTRIBUTE_ACTIVE, String.valueOf(policy.mIsActive));
		serializer.attribute(null, XML_ATTRIBUTE_NAME, String.valueOf(policy.mName));
		serializer.attribute(null, XML_ATTRIBUTE_VISIBILITY, String.valueOf(policy.mVisibility));
		serializer.attribute(null, XML_ATTRIBUTE_DISABLE_DATA, String.valueOf(policy.mDisableData));
		serializer.attribute(null, XML_ATTRIBUTE_AUTO_CLEAN, String.valueOf(policy.mAutoClean));
		// Written without a null check, so every stored policy needs a trigger.
		serializeTrigger(serializer, policy.mTrigger);
		serializeAction(serializer, policy.mActions);
		// Omitting the profile tag means a reload never calls setProfile for this policy.
		if (policy.mProfile != null) {
			serializeProfile(serializer, policy.mProfile);
		}
		serializer.endTag(null, XML_TAG_POLICY);
		Log.i(TAG, "end serialize prolicy.");
	}

	/**
	 * Writes the id, type and name, then one type-specific child, then the optional condition.
	 */
	private static void serializeTrigger(XmlSerializer serializer, Trigger trigger) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize trigger.");
		serializer.startTag(null, XML_TAG_TRIGGER);
		serializer.attribute(null, XML_ATTRIBUTE_ID,
				String.valueOf(trigger.mId));
		serializer.attribute(null, XML_ATTRIBUTE_TYPE,
				String.valueOf(trigger.mType));
		serializer.attribute(null, XML_ATTRIBUTE_NAME,
				String.valueOf(trigger.mName));
		// 0-2为广播触发器，3为闹钟触发器
		switch (trigger.mType) {
		// These three types write a triggerintent child, which parsePowerPolicys reads back by
		// casting to BroadcastTrigger.
		case TriggerFactory.TRIGGER_TYPE_SYS_BROADCAST:
		case TriggerFactory.TRIGGER_TYPE_BATTERY_LEVEL:
		case TriggerFactory.TRIGGER_TYPE_KEYGUARD:
			BroadcastTrigger bTrigger = (BroadcastTrigger) trigger;
			serializeTriggerIntent(serializer, bTrigger.mIntent);
			break;
		case TriggerFactory.TRIGGER_TYPE_ALARM:
			AlarmTrigger aTrigger = (AlarmTrigger) trigger;
			serializeTriggerAlarm(serializer, aTrigger.mTime);
			break;
		// Any other type writes no intent or alarm child.
		default:
			break;
		}
		// Written only when present; a reload then calls setCondition only for triggers that had
		// one.
		if (trigger.mCondition != null) {
			serializeCondition(serializer, trigger.mCondition);
		}
		serializer.endTag(null, XML_TAG_TRIGGER);
		Log.i(TAG, "end serialize trigger.");
	}

	/**
	 * Each action is written with its attributes and a nested actionintent, so every action needs
	 * a non-null mIntent.
	 */
	private static void serializeAction(XmlSerializer serializer, List<Action> actions) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize action.");
		for (Action action : actions) {
			serializer.startTag(null, XML_TAG_ACTION);
			serializer.attribute(null, XML_ATTRIBUTE_ID,
					String.valueOf(action.mId));
			serializer.attribute(null, XML_ATTRIBUTE_TYPE,
					String.valueOf(action.mType));
			serializer.attribute(null, XML_ATTRIBUTE_VALUE,
					String.valueOf(action.mValue));
			serializer.attribute(null, XML_ATTRIBUTE_RECOVERY,
					String.valueOf(action.mRecoveryId));
			serializeActionIntent(serializer, action.mIntent);
			serializer.endTag(null, XML_TAG_ACTION);
		}
		Log.i(TAG, "end serialize action.");
	}

	/**
	 * Writes only the intent's action string, which is all that parseIntent restores.
	 */
	private static void serializeTriggerIntent(XmlSerializer serializer, Intent intent) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize trigger intent.");
		serializer.startTag(null, XML_TAG_TRIGGER_INTENT);
		serializer.attribute(null, XML_ATTRIBUTE_ACTION,
				intent.getAction());
		serializer.endTag(null, XML_TAG_TRIGGER_INTENT);
		Log.i(TAG, "end serialize trigger intent.");
	}

	/**
	 * Writes the stored time text unchanged; parseAlarm reads it back as the same string.
	 */
	private static void serializeTriggerAlarm(
			XmlSerializer serializer, String alarm) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize trigger alarm.");
		serializer.startTag(null, XML_TAG_TRIGGER_ALARM);
		serializer.attribute(null, XML_ATTRIBUTE_TIME,
				alarm);
		serializer.endTag(null, XML_TAG_TRIGGER_ALARM);
		Log.i(TAG, "end serialize trigger alarm.");
	}

	private static void serializeActionIntent(
			XmlSerializer serializer, Intent intent) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize action intent.");
		serializer.startTag(null, XML_TAG_ACTION_INTENT);
		serializer.attribute(null, XML_ATTRIBUTE_ACTION,
				intent.getAction());
		serializer.endTag(null, XML_TAG_ACTION_INTENT);
		Log.i(TAG, "end serialize action intent");
	}

	/**
	 * Writes the four fields that parseCondition reads back. data1 and data2 come from ints, so
	 * they always reparse as decimal.
	 */
	private static void serializeCondition(
			XmlSerializer serializer, TriggerCondition condition) throws IllegalArgumentException, IllegalStateException, IOException {
		Log.i(TAG, "start serialize condition.");
		serializer.startTag(null, XML_TAG_CONDITION);
		serializer.attribute(null, XML_ATTRIBUTE_ID,
				String.valueOf(condition.mId));
		serializer.attribute(null, XML_ATTRIBUTE_TYPE,
				String.valueOf(condition.mType));
		serializer.attribute(null, XML_ATTRIBUTE_DATA1,
				String.valueOf(condition.mData1));
		serializer.attribute(null, XML_ATTRIBUTE_DATA2,
				String.valueOf(condition.mData2));
		serializer.endTag(null, XML_TAG_CONDITION);
		Log.i(TAG, "end serialize condition.");
	}

}
