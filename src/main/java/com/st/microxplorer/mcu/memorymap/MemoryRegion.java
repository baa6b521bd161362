package com.st.microxplorer.mcu.memorymap;

/**
 * A memory of the MCU: where it lies, its access ("rwx" letters) and whether it is external.
 */
public class MemoryRegion {

    private long mStart;
    private long mSize;
    private String mAccess;
    private boolean mExternal;
    private long mPhysical;

    public MemoryRegion(long start, long size, String access, boolean external, long physical) {
	mStart = start;
	mSize = size;
	mAccess = access;
	mExternal = external;
	mPhysical = physical;
    }

    public long getStart() {
	return mStart;
    }

    public long getSize() {
	return mSize;
    }

    public String getAccess() {
	return mAccess;
    }

    public boolean isExternal() {
	return mExternal;
    }

    /**
     * @return the physical address that the memory is mapped from
     */
    public long getPhysical() {
	return mPhysical;
    }
}
