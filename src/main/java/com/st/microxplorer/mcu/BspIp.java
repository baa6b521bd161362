package com.st.microxplorer.mcu;

import com.st.microxplorer.mcu.IBoardFeatureService.BspClassType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The BSP IP of a board: its BSP types, each with its features, and the features enabled for the
 * project.
 */
public class BspIp extends IP {

    static final Logger log = LogManager.getLogger(BspIp.class.getName());

    /**
     * A feature of a BSP type; a feature of the group "Demonstration" is the type's demonstration code.
     */
    public static class Feature {
	private String mName;
	private String mUserName;
	private String mGroup;
	private boolean mVisible;
	private boolean mConfigurable;

	public Feature(Element featureElement) {
	    mName = featureElement.getAttribute("Name");
	    mUserName = featureElement.getAttribute("UserName");
	    mGroup = featureElement.getAttribute("Group");
	    mVisible = Boolean.parseBoolean(featureElement.getAttribute("Visible"));
	    mConfigurable = Boolean.parseBoolean(featureElement.getAttribute("Configurable"));
	}

	public String getName() {
	    return mName;
	}

	public String getUserName() {
	    return mUserName;
	}

	public String getGroup() {
	    return mGroup;
	}

	public boolean isVisible() {
	    return mVisible;
	}

	public boolean isConfigurable() {
	    return mConfigurable;
	}
    }

    private Map<String, List<Feature>> mFeatures = new LinkedHashMap<String, List<Feature>>();
    private Map<String, String> mTypeUserNames = new LinkedHashMap<String, String>();
    private Map<String, Map<String, String>> mEnabledFeatures = new LinkedHashMap<String, Map<String, String>>();

    /**
     * @param bspIpElement BspIp element of a board in the data, holding its Type elements
     */
    public BspIp(Element bspIpElement, List<Context> contexts) {
	super(bspIpElement, contexts);
	NodeList types = bspIpElement.getElementsByTagName("Type");
	for (int i = 0; i < types.getLength(); i++) {
	    Element type = (Element) types.item(i);
	    List<Feature> features = new ArrayList<Feature>();
	    NodeList nodes = type.getElementsByTagName("Feature");
	    for (int j = 0; j < nodes.getLength(); j++) {
		features.add(new Feature((Element) nodes.item(j)));
	    }
	    mFeatures.put(type.getAttribute("Name"), features);
	    mTypeUserNames.put(type.getAttribute("Name"), type.getAttribute("UserName"));
	}
    }

    /**
     * @return the features of each BSP type, by type name
     */
    public Map<String, List<Feature>> getFeature() {
	return mFeatures;
    }

    public String getTypeUserName(String type) {
	return mTypeUserNames.get(type);
    }

    /**
     * Enables a feature of the type for the project.
     *
     * @param feature "" for the type's driver alone
     */
    public void enableFeature(BspClassType type, String feature, String value) {
	String typeName = BspClassType.getStringFromEnum(type);
	mEnabledFeatures.computeIfAbsent(typeName, t -> new LinkedHashMap<String, String>()).put(feature, value);
	log.info("BSP " + typeName + ": " + (feature.isEmpty() ? "driver only" : feature) + " enabled with " + value);
    }

    /**
     * @return the values of the enabled features, by type name
     */
    public Map<String, Map<String, String>> getEnabledFeatures() {
	return mEnabledFeatures;
    }
}
