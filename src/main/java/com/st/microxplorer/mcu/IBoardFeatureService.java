package com.st.microxplorer.mcu;

/**
 * The features of a board's BSP.
 */
public interface IBoardFeatureService {

    /**
     * The types of BSP, by their name in the data.
     */
    enum BspClassType {
	COMMON("common"), SENSORS("sensors");

	private String mName;

	BspClassType(String name) {
	    mName = name;
	}

	/**
	 * @return the type of that name, or null
	 */
	public static BspClassType getEnumFromString(String name) {
	    for (BspClassType type : values()) {
		if (type.mName.equals(name)) {
		    return type;
		}
	    }
	    return null;
	}

	public static String getStringFromEnum(BspClassType type) {
	    return type.mName;
	}
    }
}
