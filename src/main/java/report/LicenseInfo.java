/*
 * Mutable holder that KeyDecoder fills with decoded license fields; the package-private
 * constructor keeps creation inside the package. Many fields have setters and no getters.
 * setEdition also derives a product name from the edition code.
 */
package report;

import java.util.Date;

public class LicenseInfo {
  private String serverName = null;
  private int edition;
  private int licenseCount;
  private int licenseLevel;
  private String productName = null;

  private Date startDate = null;
  private Date endDate = null;

  private boolean trialFlag = false;
  private boolean perpetual = false;
  private boolean active = false;
  private boolean networked = false;
  private int maxConnections = 50;
  private int users;
  private int maxSessions;

  public final Date getEndDate() {
    return endDate;
  }

  public final void setEndDate(Date date) {
    endDate = date;
  }

  LicenseInfo() {
  }

  public final int getUsers() {
    return users;
  }

  /**
   * KeyDecoder sets users twice, first from the low byte and then with extra high bits added, so
   * the value is complete only once decode returns.
   */
  public final void setUsers(int count) {
    users = count;
  }

  public final void setLicenseLevel(int level) {
    licenseLevel = level;
  }

  public final void setServerName(String name) {
    serverName = name;
  }

  public final void setNetworked(boolean flag) {
    networked = flag;
  }

  public final Date getStartDate() {
    return startDate;
  }

  public final void setStartDate(Date date) {
    startDate = date;
  }

  public final int getMaxSessions() {
    return maxSessions;
  }

  public final void setMaxSessions(int count) {
    maxSessions = count;
  }

  public final void setLicenseCount(int count) {
    licenseCount = count;
  }

  /**
   * The decoder passes the low nibble of the key's first byte, so only 0 to 15 arrive from it;
   * codes 1 to 7 get their own names and every other code, including 0, falls to the default.
   */
  public final void setEdition(int code) {
    edition = code;

    switch (edition) {
    case 1:
      productName = "IntelliReport - SmallBusiness Server";
      break;
    case 2:
      productName = "IntelliReport - Professional Server";
      break;
    case 3:
      productName = "IntelliReport - Enterprise Server";
      break;
    case 4:
      productName = "IntelliReport - Express Server";
      break;
    case 5:
      productName = "IntelliReport - Builder Professional";
      break;
    case 6:
      productName = "IntelliReport - Builder Express";
      break;
    case 7:
      productName = "IntelliReport - JDBCAny";
      break;
    default:
      productName = "IntelliReport1";
    }
  }

  public final void setActive(boolean flag) {
    active = flag;
  }

  /**
   * Both flags are set together from the top two bits of the key's first byte.
   */
  public final void setModes(boolean trial, boolean perpetualLicense) {
    trialFlag = trial;
    perpetual = perpetualLicense;
  }
}
