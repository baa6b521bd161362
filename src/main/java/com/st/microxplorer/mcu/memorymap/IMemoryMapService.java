package com.st.microxplorer.mcu.memorymap;

import com.st.microxplorer.mcu.Context;

import java.util.List;

/**
 * The memory map service that the MPU builders serve.
 */
public interface IMemoryMapService {

    List<Context> getSupportedContext();

    boolean getMMTConfigApplied();
}
