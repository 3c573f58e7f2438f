/*
 * Keeps, per view session, a set of main studies, the studies grouped with each by patient, and a
 * StudyState snapshot per study. It persists all of this by Java serialization to a file named
 * after the view session ID in the LOGIN_TMP directory. getMainStudy registers main studies,
 * fillStudyStatesMap records their states and saveVSP writes the object. A later request calls
 * printViewSessionChanges, which reads the file back, rebuilds the states and prints one refresh
 * line per main study whose related studies changed. The patient-studies cache is transient, so it
 * is rebuilt by queries after each read.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.tables.TableParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class ViewSessionProps implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final File LOGINDIR = new File(IMEnvBase.getEnv("LOGIN_TMP"));
	
	/**
	 * Prints nothing when no file exists for the request's ViewSessionID; otherwise it prints one
	 * line per changed main study UID.
	 */
	public static void printViewSessionChanges(IMSession is) throws FileNotFoundException, IOException, ClassNotFoundException, SQLException, IMException {
		ViewSessionProps vsp = readVSP(is.imRequest.getVal("ViewSessionID"));
		if (vsp != null) {
			for (String origStudy : vsp.checkStudyStatesMap(is)) {
				is.out.println("# RefreshPatientFolder: " + origStudy);
			}
		}
	}
	
	public static File getVspFile(String viewSessionID) {
		return new File(LOGINDIR, viewSessionID + ".prp");
	}
	
	/**
	 * Rejects an ID whose file would resolve outside LOGINDIR. For example, "../x" gives a parent
	 * one level above LOGINDIR and throws IOException. Reads and writes both go through this
	 * check.
	 */
	private static File getCheckedVspFile(String viewSessionID) throws IOException {
		File vspFile = getVspFile(viewSessionID);
		File parent = vspFile.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(LOGINDIR.getCanonicalFile())) {
			throw new IOException("Invalid view session ID: " + viewSessionID);
		}
		return vspFile;
	}
	
	/**
	 * Returns null rather than throwing when no file exists for the ID.
	 */
	public static ViewSessionProps readVSP(String viewSessionID) throws FileNotFoundException, IOException, ClassNotFoundException {
		File vspFile = getCheckedVspFile(viewSessionID);
		if (vspFile.exists()) {
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(vspFile))) {
				return (ViewSessionProps) ois.readObject();
			}
		}
		return null;
	}
	
	public final Set<String> m_openStudies = new HashSet<String>();
	
	private final Set<String> m_mainStudies = new HashSet<String>();
	
	/**
	 * Transient, so it is null after readVSP and getPatientStudies creates it lazily.
	 */
	private transient Map<String,Set<String>> m_patientStudiesMap;
	
	/**
	 * Not final because checkStudyStatesMap swaps it for a fresh map.
	 */
	private Map<String,StudyState> m_studyStateMap = new HashMap<String,StudyState>();
	
	private final String m_viewSessionID;
	
	
	public ViewSessionProps(String viewSessionID) {
		m_viewSessionID = viewSessionID;
	}
	
	public void saveVSP() throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getCheckedVspFile(m_viewSessionID)));
		oos.writeObject(this);
		oos.close();
	}
	
	public void fillStudyStatesMap(IMSession is, String studyUID, boolean update) throws SQLException, IMException {
		for (String origStudy : getPatientStudies(studyUID)) {
			// With update false, an existing state is kept, so only studies not seen before are
			// snapshotted.
			if (update || !m_studyStateMap.containsKey(origStudy)) {
				m_studyStateMap.put(origStudy, new StudyState(this, origStudy, is));
			}
		}
	}
	
	public void fillStudyStatesMap(IMSession is) throws SQLException, IMException {
		for (String studyUID : m_mainStudies) {
			fillStudyStatesMap(is, studyUID, false);
		}
	}
	
	public StudyState getStudyState(String study) {
		return m_studyStateMap.get(study);
	}
	
	/**
	 * Moves the stored map aside, rebuilds the states for all main studies, then compares them
	 * study by study. A main study is listed at most once because the inner loop stops at its
	 * first differing study. The map keeps the new states afterwards.
	 */
	public List<String> checkStudyStatesMap(IMSession is) throws SQLException, IMException {
		List<String> changesList = new Vector<String>();
		Map<String,StudyState> oldMap = m_studyStateMap;
		m_studyStateMap = new HashMap<String,StudyState>();
		fillStudyStatesMap(is);
		for (String studyUID : m_mainStudies) {
			for (String origStudy : getPatientStudies(studyUID)) {
				StudyState ss = m_studyStateMap.get(origStudy);
				StudyState oldSS = oldMap.get(origStudy);
				if (!ss.equals(oldSS)) {
					changesList.add(studyUID);
					break;
				}
			}
		}
		return changesList;
	}
	
	Set<String> getPatientStudies(String study) throws SQLException, IMException {
		if (m_patientStudiesMap == null) {
			m_patientStudiesMap = new HashMap<String,Set<String>>();
		}
		// One query per patient: every study UID in the result is stored with the same shared set,
		// so a later call for any of them hits the cache.
		if (!m_patientStudiesMap.containsKey(study)) {
			IMSession is = new IMSession("");
			TableParams tPrm = PriorToolbox.createTableParams(is);
			tPrm.setPageSize(-1);
			Properties prop = new Properties();
			prop.setProperty("DRVD", "!\"shortcut\"");
			tPrm.setFilters(prop);
			tPrm.setFields(new String[] {"SYUI", "RPST"});
			RelevantResult rr = PriorToolbox.getPriorResult(is, study, tPrm, 1, null, false);
			Set<String> set = new HashSet<String>();
			while (rr.next()) {
				String studyUID = rr.getValue("SYUI");
				set.add(studyUID);
				m_patientStudiesMap.put(studyUID, set);
			}
		}
		// Returns a copy so callers such as getMainStudy can trim it with retainAll without
		// changing the cache.
		return new HashSet<String>(m_patientStudiesMap.get(study));
	}
	
	/**
	 * With main studies {A} and A, B of one patient, getMainStudy(B) returns A. For C of another
	 * patient, C is added as a main study and returned. If one patient has several main studies,
	 * the one returned follows HashSet order.
	 */
	String getMainStudy(String study) throws SQLException, IMException {
		Set<String> set = getPatientStudies(study);
		set.retainAll(m_mainStudies);
		if (set.size() == 0) {
			m_mainStudies.add(study);
			return study;
		} else {
			return set.iterator().next();
		}
	}
	
}
