/*
 * Loads, edits and saves one set of transfer, query/retrieve and timeout settings, kept as
 * key/value properties files under the directory named by the DICOM_VAR environment value. A null
 * device means the global file pb-scp.cfg; otherwise the file is devices/<device>.cfg. The
 * constructor picks a read mode: in default mode the global file and then the device file are read
 * into one properties object, with hard-coded fallbacks for missing keys; in null mode, missing
 * keys become null markers. Setters record whether a value changed, and save writes every field
 * back and then runs ConfigQR.generateQRConfig. Static convert2* helpers validate user-entered
 * text before it is stored.
 */
package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.util.Properties;

public class DeviceConfig
{
  /**
   * Marker for an integer setting with no explicit value: null-mode reads yield it for missing or
   * unparsable keys, and setIntValue removes the key instead of writing "-256".
   */
  public static final int DC_INT_NULL = -256;

  /**
   * Null selects the global file; it also stops the set*Value helpers from removing keys for unset
   * values.
   */
  String m_device;
  String m_preferredTS;
  String m_storescuFlags;
  DcBool m_caseInsensitive;
  DcBool m_emptyMatching;
  String m_hardEdit;
  DcBool m_removePrivateTags;
  int m_queryRetrieveLimit;
  String m_qrModel;
  String m_qrLevel;
  int m_sendTimeout;
  int m_receiveTimeout;
  int m_connectionTimeout;
  int m_waitTimeout;
  DcBool m_sendingUpdates;
  DcBool m_keepAliveBetweenStudies;
  DcBool m_triggerHL7Reports;

  /**
   * Matching is exact and case-sensitive: "True" or "yes" give DcBool.NULL, as does null.
   */
  public static DcBool stringToDcBool(String s)
  {
    if ("true".equals(s) || "YES".equals(s)) return DcBool.TRUE;
    else if ("false".equals(s) || "NO".equals(s)) return DcBool.FALSE;
    return DcBool.NULL;
  }

  /**
   * Integer.MAX_VALUE as min disables the lower bound and Integer.MIN_VALUE as max disables the
   * upper one. For example, convert2Int("70", "Timeout", 1, 60) parses 70, fails the upper bound,
   * and throws "Timeout should be an integer between 1 and 60".
   */
  public static int convert2Int(String s, String field, int min, int max) throws IMException
  {
    int param = 0;
    try
    {
      param = Integer.parseInt(s);
      // Throwing here sends range failures to the same catch as a NumberFormatException, so both
      // give one message.
      if (min != Integer.MAX_VALUE && param < min) throw new Throwable();
      if (max != Integer.MIN_VALUE && param > max) throw new Throwable();
      return param;
    } catch (Throwable e)
    {
      String rangeDefinition = null;
      if (min != Integer.MAX_VALUE)
      {
        if (max != Integer.MIN_VALUE)
          rangeDefinition = " between " + min + " and " + max;
        else
          rangeDefinition = " greater than or equal to " + min;
      } else
        rangeDefinition = " less than or equal to " + max;
      throw new IMException(field + " should be an integer" + rangeDefinition);
    }
  }

  /**
   * Returns the input unchanged; null, empty, or any space, tab, newline, quote, parenthesis,
   * comma, backslash, '=', '#' or '@' is rejected.
   */
  public static String convert2ID(String s, String field) throws IMException
  {
    if (s == null || s.length() <= 0 || Helper.containsAny(s, "()\',\" \\\n\t=#@"))
      throw new IMException(field + " should not be empty and may not contain ()',\" \\\n\t=#@ characters.");
    return s;
  }

  /**
   * Only these seven exact, case-sensitive codes pass; null or any other text throws, naming the
   * value.
   */
  public static String convert2TS(String s, String field) throws IMException
  {
    if ("xd".equals(s) || "xB".equals(s) || "xE".equals(s) || "xI".equals(s) || "xb".equals(s) || "xe".equals(s) || "xi".equals(s)) return s;
    else
      throw new IMException("Invalid value for " + field + ": " + s);
  }

  /**
   * When editBoolEmpty is true, null or empty is accepted and returned as "". The forbidden set
   * differs from convert2ID: '*' is rejected and '@' is allowed.
   */
  public static String convert2AE(String s, String field, boolean editBoolEmpty) throws IMException
  {
    if (s == null || s.length() == 0)
    {
      if (editBoolEmpty) return "";
      else
        throw new IMException(field + " should not be empty and may not contain ()',\" \\\n\t=#* characters.");
    } else if (Helper.containsAny(s, "()\',\" \\\n\t=#*"))
      throw new IMException(field + " should not be empty and may not contain ()',\" \\\n\t=#* characters.");
    return s;
  }

  String getStringValue(Properties devProp, String name, String def)
  {
    return devProp.getProperty(name, def);
  }

  /**
   * A null value stands for "not set": the key is removed from a device file so a later null-mode
   * read sees it as unset, while for the global file the existing key is left as is.
   */
  void setStringValue(Properties devProp, String name, String s)
  {
    if (s == null)
    {
      if (m_device != null) devProp.remove(name);
    } else
      devProp.setProperty(name, s);
  }

  /**
   * Integer.parseInt(null) throws, so a missing key returns def just as a non-numeric value does.
   */
  int getIntValue(Properties devProp, String name, int def)
  {
    int val = def;
    try
    {
      val = Integer.parseInt(devProp.getProperty(name));
    } catch (Throwable x)
    {
    }
    return val;
  }

  void setIntValue(Properties devProp, String name, int val)
  {
    if (val == DC_INT_NULL)
    {
      if (m_device != null) devProp.remove(name);
    } else
      devProp.setProperty(name, "" + val);
  }

  /**
   * Uses the same literals as stringToDcBool, but an unrecognised or missing value yields def
   * rather than DcBool.NULL.
   */
  DcBool getDcBoolValue(Properties devProp, String name, DcBool def)
  {
    String val = devProp.getProperty(name);
    if ("true".equals(val) || "YES".equals(val))
      return DcBool.TRUE;
    else if ("false".equals(val) || "NO".equals(val))
      return DcBool.FALSE;
    return def;
  }

  /**
   * Anything other than TRUE or FALSE, including DcBool.NULL, is treated as "not set", as in
   * setStringValue.
   */
  void setDcBoolValue(Properties devProp, String name, DcBool b)
  {
    if (b == DcBool.TRUE)
      devProp.setProperty(name, "true");
    else if (b == DcBool.FALSE)
      devProp.setProperty(name, "false");
    else if (m_device != null)
      devProp.remove(name);
  }

  /**
   * Used when withNull is true: any key missing from the device file reads as null, DcBool.NULL
   * or DC_INT_NULL, so callers can tell "inherit" apart from an explicit value.
   */
  protected void getSettingsFromWithNull(Properties devProp)
  {
    // Read settings
    m_preferredTS = getStringValue(devProp, "TRANSFER_SYNTAX", null);
    // Each key name here must match the one used in getSettingsFromWithDefault and fillSettings,
    // or values will not round-trip.
    m_storescuFlags = getStringValue(devProp, "STORESCU_FLAG", null);
    m_caseInsensitive = getDcBoolValue(devProp, "CASE_INSENSITIVE", DcBool.NULL);
    m_emptyMatching = getDcBoolValue(devProp, "EMPTY_MATCHING", DcBool.NULL);
    m_hardEdit = getStringValue(devProp, "HARD_EDIT", null);
    m_removePrivateTags = getDcBoolValue(devProp, "REMOVE_PRIVATE_TAGS", DcBool.NULL);
    m_queryRetrieveLimit = getIntValue(devProp, "QUERY_RETRIEVE_LIMIT", DC_INT_NULL);
    m_qrModel = getStringValue(devProp, "MODEL", null);
    m_qrLevel = getStringValue(devProp, "LEVEL", null);
    m_sendTimeout = getIntValue(devProp, "SEND_TIMEOUT", DC_INT_NULL);
    m_receiveTimeout = getIntValue(devProp, "RECEIVE_TIMEOUT", DC_INT_NULL);
    m_connectionTimeout = getIntValue(devProp, "CONNECTION_TIMEOUT", DC_INT_NULL);
    m_waitTimeout = getIntValue(devProp, "WAIT_TIMEOUT", DC_INT_NULL);
    m_sendingUpdates = getDcBoolValue(devProp, "SENDING_UPDATES", DcBool.NULL);
    m_keepAliveBetweenStudies = getDcBoolValue(devProp, "KEEP_ALIVE_BETWEEN_STUDIES", DcBool.NULL);
    m_triggerHL7Reports = getDcBoolValue(devProp, "TRIGGER_HL7_REPORT", DcBool.NULL);
  }

  /**
   * Each fallback applies when the key is absent or unreadable; for example, a file with no
   * SEND_TIMEOUT yields 30, and a SEND_TIMEOUT of "abc" also yields 30.
   */
  protected void getSettingsFromWithDefault(Properties devProp)
  {
    // Read settings
    m_preferredTS = getStringValue(devProp, "TRANSFER_SYNTAX", "xe");
    m_storescuFlags = getStringValue(devProp, "STORESCU_FLAG", "-R");
    m_caseInsensitive = getDcBoolValue(devProp, "CASE_INSENSITIVE", DcBool.TRUE);
    m_emptyMatching = getDcBoolValue(devProp, "EMPTY_MATCHING", DcBool.FALSE);
    m_hardEdit = getStringValue(devProp, "HARD_EDIT", "AUTO");
    m_removePrivateTags = getDcBoolValue(devProp, "REMOVE_PRIVATE_TAGS", DcBool.FALSE);
    m_queryRetrieveLimit = getIntValue(devProp, "QUERY_RETRIEVE_LIMIT", 200);
    m_qrModel = getStringValue(devProp, "MODEL", "STUDY");
    m_qrLevel = getStringValue(devProp, "LEVEL", "STUDY");
    m_sendTimeout = getIntValue(devProp, "SEND_TIMEOUT", 30);
    m_receiveTimeout = getIntValue(devProp, "RECEIVE_TIMEOUT", 30);
    m_connectionTimeout = getIntValue(devProp, "CONNECTION_TIMEOUT", 30);
    m_waitTimeout = getIntValue(devProp, "WAIT_TIMEOUT", 30);
    m_sendingUpdates = getDcBoolValue(devProp, "SENDING_UPDATES", DcBool.TRUE);
    m_keepAliveBetweenStudies = getDcBoolValue(devProp, "KEEP_ALIVE_BETWEEN_STUDIES", DcBool.TRUE);
    m_triggerHL7Reports = getDcBoolValue(devProp, "TRIGGER_HL7_REPORT", DcBool.FALSE);
  }

  /**
   * With a null device, no file is read, so every field holds its null marker.
   */
  void initNull()
  {
    IMProperties devProp = new IMProperties();
    if (m_device != null)
      devProp.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + m_device + ".cfg");
    getSettingsFromWithNull(devProp);
  }

  /**
   * The global file is read first and the device file second into the same object; for the global
   * configuration only pb-scp.cfg is read.
   */
  void initDefault()
  {
    IMProperties devProp = new IMProperties();
    devProp.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg");
    if (m_device != null)
      devProp.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + m_device + ".cfg");
    getSettingsFromWithDefault(devProp);
  }

  /**
   * @param device is null for global configuration
   */
  public DeviceConfig(String device)
  {
    this(device, false);
  }

  /**
   * @param device   is null for global configuration
   * @param withNull if true, use and present null value for parameters that are not
   *                 explicitely set; otherwise, use and present a default value instead
   */
  public DeviceConfig(String device, boolean withNull)
  {
    // The device must be stored before either init call, since both use it to choose which file to
    // read.
    m_device = device;
    if (withNull)
      initNull();
    else
      initDefault();
  }

  /**
   * Writes all sixteen fields under the same keys the read methods use; null markers turn into key
   * removals for a device file.
   */
  protected void fillSettings(Properties devProp)
  {
    setStringValue(devProp, "TRANSFER_SYNTAX", m_preferredTS);
    setStringValue(devProp, "STORESCU_FLAG", m_storescuFlags);
    setDcBoolValue(devProp, "CASE_INSENSITIVE", m_caseInsensitive);
    setDcBoolValue(devProp, "EMPTY_MATCHING", m_emptyMatching);
    setStringValue(devProp, "HARD_EDIT", m_hardEdit);
    setDcBoolValue(devProp, "REMOVE_PRIVATE_TAGS", m_removePrivateTags);
    setIntValue(devProp, "QUERY_RETRIEVE_LIMIT", m_queryRetrieveLimit);
    setStringValue(devProp, "MODEL", m_qrModel);
    setStringValue(devProp, "LEVEL", m_qrLevel);
    setIntValue(devProp, "SEND_TIMEOUT", m_sendTimeout);
    setIntValue(devProp, "RECEIVE_TIMEOUT", m_receiveTimeout);
    setIntValue(devProp, "CONNECTION_TIMEOUT", m_connectionTimeout);
    setIntValue(devProp, "WAIT_TIMEOUT", m_waitTimeout);
    setDcBoolValue(devProp, "SENDING_UPDATES", m_sendingUpdates);
    setDcBoolValue(devProp, "KEEP_ALIVE_BETWEEN_STUDIES", m_keepAliveBetweenStudies);
    setDcBoolValue(devProp, "TRIGGER_HL7_REPORT", m_triggerHL7Reports);
  }

  /**
   * Re-reading the target file before filling keeps keys that this class does not handle in the
   * properties written back. In default mode, fallbacks are written out explicitly: a device
   * loaded without SEND_TIMEOUT gets SEND_TIMEOUT=30 in its file after save.
   */
  public final void save()
  {
    IMProperties devProp = new IMProperties();
    String filename = (m_device == null) ? IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg" :
            IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + m_device + ".cfg";
    devProp.recRead(filename);
    fillSettings(devProp);
    devProp.recWrite(filename);
    // Runs only after the file has been written, so the regenerated query/retrieve configuration
    // sees the new values.
    ConfigQR.generateQRConfig();
  }

  /**
   * In null mode, getters can return null, DcBool.NULL or DC_INT_NULL, and callers must treat
   * these as "not set".
   */
  public String getPreferredTS()
  { return m_preferredTS; }

  public String getStorescuFlags()
  { return m_storescuFlags; }

  public DcBool getCaseInsensitive()
  { return m_caseInsensitive; }

  public DcBool getEmptyMatching()
  { return m_emptyMatching; }

  public String getHardEdit()
  { return m_hardEdit; }

  public DcBool getRemovePrivateTags()
  { return m_removePrivateTags; }

  public int getQueryRetrieveLimit()
  { return m_queryRetrieveLimit; }

  public String getQrModel()
  { return m_qrModel; }

  public String getQrLevel()
  { return m_qrLevel; }

  public int getSendTimeout()
  { return m_sendTimeout; }

  public int getReceiveTimeout()
  { return m_receiveTimeout; }

  public int getConnectionTimeout()
  { return m_connectionTimeout; }

  public int getWaitTimeout()
  { return m_waitTimeout; }

  public DcBool getSendingUpdates()
  { return m_sendingUpdates; }

  public DcBool getKeepAliveBetweenStudies()
  { return m_keepAliveBetweenStudies; }

  public DcBool getTriggerHL7Reports()
  { return m_triggerHL7Reports; }

  /**
   * The change test is null-safe: null replacing null gives false, while "xe" replacing null gives
   * true. No validation happens here, so the convert2* helpers are the place to check input.
   */
  public boolean setPreferredTS(String preferredTS)
  {
    boolean modified = (null == preferredTS) ? (null != m_preferredTS) :
            !preferredTS.equals(m_preferredTS);
    m_preferredTS = preferredTS;
    return modified;
  }

  public boolean setStorescuFlags(String storescuFlags)
  {
    boolean modified = (null == storescuFlags) ? (null != m_storescuFlags) :
            !storescuFlags.equals(m_storescuFlags);
    m_storescuFlags = storescuFlags;
    return modified;
  }

  /**
   * DcBool values are compared with !=, so replacing TRUE with TRUE reports no change.
   */
  public boolean setCaseInsensitive(DcBool caseInsensitive)
  {
    boolean modified = caseInsensitive != m_caseInsensitive;
    m_caseInsensitive = caseInsensitive;
    return modified;
  }

  public boolean setEmptyMatching(DcBool emptyMatching)
  {
    boolean modified = emptyMatching != m_emptyMatching;
    m_emptyMatching = emptyMatching;
    return modified;
  }

  public boolean setHardEdit(String hardEdit)
  {
    boolean modified = (null == hardEdit) ? (null != m_hardEdit) :
            !hardEdit.equals(m_hardEdit);
    m_hardEdit = hardEdit;
    return modified;
  }

  /**
   * Compares with equals behind a null check, unlike the other DcBool setters, which use !=.
   */
  public boolean setRemovePrivateTags(DcBool removePrivateTags)
  {
    boolean modified = (null == removePrivateTags) ? (null != m_removePrivateTags) :
            !removePrivateTags.equals(m_removePrivateTags);
    m_removePrivateTags = removePrivateTags;
    return modified;
  }

  /**
   * Passing DC_INT_NULL clears the limit, and a later save then removes the key from a device
   * file.
   */
  public boolean setQueryRetrieveLimit(int queryRetrieveLimit)
  {
    boolean modified = queryRetrieveLimit != m_queryRetrieveLimit;
    m_queryRetrieveLimit = queryRetrieveLimit;
    return modified;
  }

  public boolean setQrModel(String qrModel)
  {
    boolean modified = (null == qrModel) ? (null != m_qrModel) :
            !qrModel.equals(m_qrModel);
    m_qrModel = qrModel;
    return modified;
  }

  public boolean setQrLevel(String qrLevel)
  {
    boolean modified = (null == qrLevel) ? (null != m_qrLevel) :
            !qrLevel.equals(m_qrLevel);
    m_qrLevel = qrLevel;
    return modified;
  }

  /**
   * Timeouts are stored exactly as given, with no range check; 0 or negative values are written
   * out by save unless they equal DC_INT_NULL.
   */
  public boolean setSendTimeout(int sendTimeout)
  {
    boolean modified = sendTimeout != m_sendTimeout;
    m_sendTimeout = sendTimeout;
    return modified;
  }

  public boolean setReceiveTimeout(int receiveTimeout)
  {
    boolean modified = receiveTimeout != m_receiveTimeout;
    m_receiveTimeout = receiveTimeout;
    return modified;
  }

  public boolean setConnectionTimeout(int connectionTimeout)
  {
    boolean modified = connectionTimeout != m_connectionTimeout;
    m_connectionTimeout = connectionTimeout;
    return modified;
  }

  public boolean setWaitTimeout(int waitTimeout)
  {
    boolean modified = waitTimeout != m_waitTimeout;
    m_waitTimeout = waitTimeout;
    return modified;
  }

  public boolean setSendingUpdates(DcBool sendingUpdates)
  {
    boolean modified = sendingUpdates != m_sendingUpdates;
    m_sendingUpdates = sendingUpdates;
    return modified;
  }

  public boolean setKeepAliveBetweenStudies(DcBool keepAliveBetweenStudies)
  {
    boolean modified = keepAliveBetweenStudies != m_keepAliveBetweenStudies;
    m_keepAliveBetweenStudies = keepAliveBetweenStudies;
    return modified;
  }

  /**
   * Like the other setters, this only changes memory; nothing reaches disk until save is called.
   */
  public boolean setTriggerHL7Reports(DcBool triggerHL7Reports)
  {
    boolean modified = triggerHL7Reports != m_triggerHL7Reports;
    m_triggerHL7Reports = triggerHL7Reports;
    return modified;
  }
}
