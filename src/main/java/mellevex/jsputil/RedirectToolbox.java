package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.net.URI;

/**
 * Studies kept on another server: CONF/redirect.conf maps a study to that server's URL
 * (scheme://host:port).
 */
public class RedirectToolbox
{
	/** The URL of the server that keeps the study, or null when it is kept here. */
	public static String getClosestRedirectForStudy(IMSession is, String study) {
		// redirect.conf is read again on every call, so changes to it apply at once.
		IMProperties redirects = new IMProperties();
		redirects.recRead(IMEnvBase.getEnv("CONF") + "/redirect.conf");
		return redirects.getProperty(study);
	}

	/** True when redirect.conf names the URL as the server of some study. */
	public static boolean isRedirectServer(String url) {
		IMProperties redirects = new IMProperties();
		redirects.recRead(IMEnvBase.getEnv("CONF") + "/redirect.conf");
		return redirects.containsValue(url);
	}

	public static String getClosestRedirectHostForStudy(IMSession is, String study) {
		String url = getClosestRedirectForStudy(is, study);
		return url == null ? null : URI.create(url).getHost();
	}

	/** True when the redirect host is a local address. */
	public static boolean isRedirectLocalByDefault(IMSession is, String host) {
		// The session plays no part.
		return LocalIp.isLocal(host);
	}
}
