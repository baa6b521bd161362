package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An IP of the MCU: its parameter definitions, and the values set per mode ("" for the IP itself,
 * else the name of a mode such as an MPU region's settings).
 */
public class IP {

    private String mName;
    private String mInstanceName;
    private Map<String, RefParameter> mRefParameters = new LinkedHashMap<String, RefParameter>();
    private Map<String, Map<String, String>> mValues = new LinkedHashMap<String, Map<String, String>>();
    private boolean mControlledByMMT = false;
    private ContextAllowed mContextAllowed;

    /**
     * @param ipElement IP element of the data, holding its RefParameter elements
     * @param contexts the MCU's contexts; the IP is allowed in those that its Contexts attribute names
     */
    public IP(Element ipElement, List<Context> contexts) {
	mName = ipElement.getAttribute("Name");
	mInstanceName = ipElement.hasAttribute("InstanceName") ? ipElement.getAttribute("InstanceName") : mName;
	NodeList params = ipElement.getElementsByTagName("RefParameter");
	for (int i = 0; i < params.getLength(); i++) {
	    Element param = (Element) params.item(i);
	    mRefParameters.put(param.getAttribute("Name"),
		    new RefParameter(param.getAttribute("Name"), param.getAttribute("DefaultValue")));
	}
	List<Context> allowed = new ArrayList<Context>();
	for (Context context : contexts) {
	    if (("," + ipElement.getAttribute("Contexts") + ",").contains("," + context.getName() + ",")) {
		allowed.add(context);
	    }
	}
	mContextAllowed = new ContextAllowed(allowed);
    }

    public String getName() {
	return mName;
    }

    public String getInstanceName() {
	return mInstanceName;
    }

    public RefParameter getRefParameter(String name) {
	return mRefParameters.get(name);
    }

    /**
     * @return the value set on the IP itself, else the parameter's default
     */
    public String getParameterValue(RefParameter refParam) {
	Map<String, String> values = mValues.get("");
	String value = (values == null) ? null : values.get(refParam.getName());
	return (value == null) ? refParam.getDefaultValue() : value;
    }

    /**
     * @param mode "" for the IP itself, else the mode the value belongs to
     * @return false when the IP has no parameter of that name
     */
    public boolean setParameterValue(String name, String value, String mode) {
	if (!mRefParameters.containsKey(name)) {
	    return false;
	}
	mValues.computeIfAbsent(mode, m -> new LinkedHashMap<String, String>()).put(name, value);
	return true;
    }

    /**
     * @return the values set, by mode
     */
    public Map<String, Map<String, String>> getValues() {
	return mValues;
    }

    /**
     * @param contextName unused: the flag holds for every context of the IP
     */
    public boolean isControlledByMMT(String contextName) {
	return mControlledByMMT;
    }

    public void setControlledByMMT(boolean controlled) {
	mControlledByMMT = controlled;
    }

    public ContextAllowed getContextAllowed() {
	return mContextAllowed;
    }
}
