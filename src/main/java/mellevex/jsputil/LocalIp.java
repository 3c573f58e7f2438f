package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

public class LocalIp
{
	/** True when the address starts with one of setting LOCAL_IP's comma-separated prefixes. */
	public static boolean isLocal(String ip) {
		String prefixes = IMEnvBase.getEnv("LOCAL_IP");
		if (ip == null || prefixes == null)
			return false;
		// Blank entries are skipped, so "10.,,192.168." matches only 10. and 192.168. addresses.
		for (String prefix : prefixes.split(","))
			if (prefix.trim().length() > 0 && ip.startsWith(prefix.trim()))
				return true;
		return false;
	}
}
