package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * Where a repository keeps each study's files.
 */
public class RepositoryHandler
{
	/** The setting of the folder that holds the studies' object files. */
	public static final String DATA = "DATA";

	/** The folder of the study under the repository's folder. */
	public static String getLocation(String repository, String study) {
		// Repository DATA and study S give the DATA setting followed by /S.
		return IMEnvBase.getEnv(repository) + "/" + study;
	}
}
