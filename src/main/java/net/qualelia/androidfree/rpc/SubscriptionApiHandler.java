/*
 * Parses a subscription XML reply with SAX into subscriptionInfo. startElement clears the text
 * buffer and raises the flag whose tag name matches, ignoring case; characters collects the
 * element text; endElement converts that text by the raised flag, stores it, sets result, then
 * lowers every flag. Only elements that carry values change anything: a closing tag with no flag
 * raised, such as a wrapper, leaves the results alone. The caller reads the parsed values from the
 * public fields after the parse.
 */
package net.qualelia.androidfree.rpc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubscriptionApiHandler extends DefaultHandler {
	
	/**
	 * Tag names compared with each element's local name using equalsIgnoreCase, so the reply's
	 * capitalisation does not matter.
	 */
	private static final String HPXMLUsageStatisticsTotalFreePerMonth = "TotalFreeUsesPerMonth"; 
	private static final String HPXMLUsageStatisticsCurrentMonthUseCount = "CurrentMonthUseCount"; 
	private static final String HPXMLShouldUpgrade = "ShouldUpgrade";
	private static final String HPXMLIsPayingSubscriber = "IsPayingSubscriber";
	private static final String HPXMLSubscriptionExpiryDate = "SubscriptionExpiryDate";
	private static final String HPXMLDaysRemaining = "DaysRemaining";
	private static final String HPXMLUpgradeURL = "UpgradeURL";
	private static final String HPXMLHasPremiumApp = "HasPremiumApp";
	private static final String HPXMLOnTheGoPlaylist = "OnTheGoPlaylist";
	private static final String HPXMLVideoStreaming = "VideoStreaming";
	private static final String HPXMLCloudCache = "CloudCache";
	private static final String HPXMLHasAds = "HasAds";
	private static final String HPXMLAirPrint = "AirPrint";
	private static final String HPXMLWebDavConnect = "WebDavConnect";
	private static final String HPXMLAgentsAllowed = "AgentsAllowed";
	
	/**
	 * Each flag is raised by its own start tag and cleared by the next end tag of any element, so
	 * it marks whose text is being collected.
	 */
	private boolean in_UsageStatisticsTotalFreePerMonth = false;
	private boolean in_UsageStatisticsCurrentMonthUseCount = false;
	private boolean in_ShouldUpgrade = false;
	private boolean in_IsPayingSubscriber = false;
	private boolean in_SubscriptionExpiryDate = false;
	private boolean in_DaysRemaining = false;
	private boolean in_UpgradeURL = false;
	private boolean in_HasPremiumApp = false;
	private boolean in_OnTheGoPlaylist = false;
	private boolean in_VideoStreaming = false;
	private boolean in_CloudCache = false;
	private boolean in_HasAds = false;
	private boolean in_AirPrint = false;
	private boolean in_WebDavConnect = false;
	private boolean in_AgentsAllowed = false;
	
	/**
	 * Filled in place as values arrive; fields whose elements never appear keep their defaults.
	 */
	public SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
	/**
	 * Becomes true once any tracked value is stored and is never set back to false, so it tells
	 * whether the reply held at least one usable field.
	 */
	public boolean result = false;
	
	/**
	 * SAX may deliver one element's text in several characters calls, so the pieces are joined
	 * here and read at the end tag.
	 */
	private StringBuilder characters = new StringBuilder();
	
	public SubscriptionApiHandler() {
		initilizeTrigers();
	}
	
	public void startDocument() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
	}
	
	/**
	 * Clearing here means the buffer holds only the text since the last start or end tag, so text
	 * before a child element is dropped.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		characters.delete(0, characters.length());
		
		// An unmatched tag raises no flag, so its text is discarded at its end tag.
		if (localName.equalsIgnoreCase(HPXMLUsageStatisticsTotalFreePerMonth)) {
			in_UsageStatisticsTotalFreePerMonth = true;
		} else if (localName.equalsIgnoreCase(HPXMLUsageStatisticsCurrentMonthUseCount)) {
			in_UsageStatisticsCurrentMonthUseCount = true;
		} else if (localName.equalsIgnoreCase(HPXMLShouldUpgrade)) {
			in_ShouldUpgrade = true;
		} else if (localName.equalsIgnoreCase(HPXMLIsPayingSubscriber)) {
			in_IsPayingSubscriber = true;
		} else if (localName.equalsIgnoreCase(HPXMLSubscriptionExpiryDate)) {
			in_SubscriptionExpiryDate = true;
		} else if (localName.equalsIgnoreCase(HPXMLDaysRemaining)) {
			in_DaysRemaining = true;
		} else if (localName.equalsIgnoreCase(HPXMLUpgradeURL)) {
			in_UpgradeURL = true;
		} else if (localName.equalsIgnoreCase(HPXMLHasPremiumApp)) {
			in_HasPremiumApp = true;
		} else if (localName.equalsIgnoreCase(HPXMLOnTheGoPlaylist)) {
			in_OnTheGoPlaylist = true;
		} else if (localName.equalsIgnoreCase(HPXMLVideoStreaming)) {
			in_VideoStreaming = true;
		} else if (localName.equalsIgnoreCase(HPXMLCloudCache)) {
			in_CloudCache = true;
		} else if (localName.equalsIgnoreCase(HPXMLHasAds)) {
			in_HasAds = true;
		} else if (localName.equalsIgnoreCase(HPXMLAirPrint)) {
			in_AirPrint = true;
		} else if (localName.equalsIgnoreCase(HPXMLWebDavConnect)) {
			in_WebDavConnect = true;
		} else if (localName.equalsIgnoreCase(HPXMLAgentsAllowed)) {
			in_AgentsAllowed = true;
		}
	}
	
	/**
	 * Also called after every end tag, so a flag never carries over into the next element.
	 */
	public void initilizeTrigers() {
		in_UsageStatisticsTotalFreePerMonth = false;
		in_UsageStatisticsCurrentMonthUseCount = false;
		in_ShouldUpgrade = false;
		in_IsPayingSubscriber = false;
		in_SubscriptionExpiryDate = false;
		in_DaysRemaining = false;
		in_UpgradeURL = false;
		in_HasPremiumApp = false;
		in_OnTheGoPlaylist = false;
		in_VideoStreaming = false;
		in_CloudCache = false;
		in_HasAds = false;
		in_AirPrint = false;
		in_WebDavConnect = false;
		in_AgentsAllowed = false;
	}
	
	/**
	 * Flags are checked in a fixed order and only the first true one is used; for example, text
	 * '12' closing the element that raised in_DaysRemaining sets daysRemaining to 12 and result to
	 * true.
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String val = characters.toString();
		// Cleared so that text after this end tag, such as whitespace before a sibling, does not
		// join the next value.
		characters.delete(0, characters.length());
		
		if (in_UsageStatisticsTotalFreePerMonth) {
			// Integer.parseInt does not trim, so whitespace or non-numeric text throws
			// NumberFormatException out of the handler and ends the parse.
			subscriptionInfo.usageStatistics.totalFreeUsesPerMonth = Integer.parseInt(val);
			result = true;
		} else if (in_UsageStatisticsCurrentMonthUseCount) {
			subscriptionInfo.usageStatistics.currentMonthUseCount = Integer.parseInt(val);
			result = true;
		} else if (in_ShouldUpgrade) {
			// Boolean.parseBoolean gives true only for 'true' in any case; any other text,
			// including empty, gives false.
			subscriptionInfo.shouldUpgrade = Boolean.parseBoolean(val);
			result = true;
		} else if (in_IsPayingSubscriber) {
			subscriptionInfo.isPayingSubscriber = Boolean.parseBoolean(val);
			result = true;
		} else if (in_HasPremiumApp) {
			subscriptionInfo.hasPremiumApp = Boolean.parseBoolean(val);
			result = true;
		} else if (in_DaysRemaining) {
			subscriptionInfo.daysRemaining = Integer.parseInt(val);
			result = true;
		} else if (in_AgentsAllowed) {
			subscriptionInfo.agentsAllowed = Integer.parseInt(val);
			result = true;
		} else if (in_OnTheGoPlaylist) {
			subscriptionInfo.onTheGoPlaylist = Boolean.parseBoolean(val);
			result = true;
		} else if (in_VideoStreaming) {
			subscriptionInfo.videoStreaming = Boolean.parseBoolean(val);
			result = true;
		} else if (in_CloudCache) {
			subscriptionInfo.cloudCache = Boolean.parseBoolean(val);
			result = true;
		} else if (in_HasAds) {
			subscriptionInfo.hasAds = Boolean.parseBoolean(val);
			result = true;
		} else if (in_AirPrint) {
			subscriptionInfo.airPrint = Boolean.parseBoolean(val);
			result = true;
		} else if (in_WebDavConnect) {
			subscriptionInfo.webDavConnect = Boolean.parseBoolean(val);
			result = true;
		} else if (in_SubscriptionExpiryDate) {
			// The quoted 'Z' is matched as a literal letter, not a zone, so the time is read in
			// the JVM's default time zone.
			java.text.DateFormat dateFormatter = new java.text.SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
			try {
				// A malformed date is swallowed by the catch: the earlier value stays and result
				// is not set by this element.
				subscriptionInfo.subscriptionExpiryDate = dateFormatter.parse(val);
				result = true;
			} catch (Exception e) {}
		} else if (in_UpgradeURL) {
			// Stored as the raw text, with no trimming or check.
			subscriptionInfo.upgradeUrl = val;
			result = true;
		}
		// Runs even when no flag was raised, so closing a wrapper element is harmless.
		initilizeTrigers();
	}
	
	/**
	 * Appends each chunk; the parser may split one element's text across calls.
	 */
	public void characters(char ch[], int start, int length) {
		characters.append(ch, start, length);
	}
}
