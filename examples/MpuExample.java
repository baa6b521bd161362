import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.memorymap.MemoryMapService;
import com.st.microxplorer.mcufinder.db.DbMcus;

import java.util.Map;

/**
 * MPU example: applies the MMT config to an MCU of the data, then runs each step given on the
 * command line, and prints the MPU IP's parameters and any error message after each one.
 *
 * Usage: MpuExample MCU STEP...
 * Steps: START:SIZE[:PARAM=VALUE...] adds an application region (then updates its attributes),
 *        update:START:PARAM=VALUE, remove:START, apply, unapply.
 * PARAM: AP, XN, Shareability, Cacheability, WritePolicy, ReadAllocate or WriteAllocate.
 */
public class MpuExample {

	public static void main(String[] args) {
		Mcu mcu = DbMcus.getMcu(args[0]);
		String context = (mcu == null) ? "" : mcu.getContexts().get(0).getName();
		IP mpu = (mcu == null) ? null : mcu.getIP("CORTEX_M7_" + context.toUpperCase());
		if (mpu == null) {
			System.out.println("No Cortex-M7 MCU named " + args[0] + " in the data");
			return;
		}
		MemoryMapService service = new MemoryMapService(mcu);
		print("apply", service.setMMTConfigApplied(true), service, mpu);

		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":");
			boolean ok;
			switch (parts[0]) {
			case "apply":
			case "unapply":
				ok = service.setMMTConfigApplied(parts[0].equals("apply"));
				break;
			case "remove":
				ok = service.removeAppRegion(Long.decode(parts[1]));
				break;
			case "update":
				String[] param = parts[2].split("=");
				ok = service.updateAppRegion(Long.decode(parts[1]), param[0], param[1]);
				break;
			default:
				long start = Long.decode(parts[0]);
				ok = service.addAppRegion(start, Long.decode(parts[1]), context);
				for (int p = 2; ok && p < parts.length; p++) {
					String[] attribute = parts[p].split("=");
					ok = service.updateAppRegion(start, attribute[0], attribute[1]);
				}
			}
			print(args[i], ok, service, mpu);
		}
		service.deInit();
	}

	private static void print(String step, boolean ok, MemoryMapService service, IP mpu) {
		System.out.println("== " + step + (ok ? "" : ": FAILED") + " (" + mpu.getName() + " controlled by MMT: "
				+ mpu.isControlledByMMT(null) + ")");
		if (!service.getErrorMsg().isEmpty()) {
			System.out.println("Error: " + service.getErrorMsg());
		}
		for (Map.Entry<String, Map<String, String>> mode : mpu.getValues().entrySet()) {
			System.out.println("  " + (mode.getKey().isEmpty() ? mpu.getName() : mode.getKey()) + " " + mode.getValue());
		}
	}
}
