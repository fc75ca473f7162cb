/*
 * Extends a manifest unit of work with run data: an id, the common names of its start and end
 * addresses, their sort orders and a last stop name. Only the single-argument constructor derives
 * these from the wrapped unit's address-one and address-two objects. The other two constructors
 * leave them at zero or null until the setters are called.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;

public class Run extends com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO {
  
  private int runId;
  private String mStartRunName;
  private String mEndRunName;
  private String mLastStopName;
  private long sortMin;
  private long sortMax;
  
  public Run(ManifestUnitOfWorkDO muw)
  {
	  super(muw);
	  
	  this.runId = getId();
	  // Both address objects are dereferenced here, so a null from either getter makes
	  // construction throw NullPointerException.
	  this.mStartRunName = getAddressOneDO().getCommonName();
	  this.mEndRunName = getAddressTwoDO().getCommonName();
	  // sortMin is the start address's order and sortMax the end address's order, taken as given;
	  // the two values are never compared or swapped.
	  this.sortMin =  getAddressOneDO().getSortOrder();
	  this.sortMax = getAddressTwoDO().getSortOrder();

  }
  
  public Run(int id, String date) {
	  super(id, date);
  }

  public Run(MainAnchorPoint mainAnchor,ManifestUnitOfWorkDO muw) {
    super(mainAnchor, muw);
  }

  public int getRunId() {
    return runId;
  }

  public void setRunId(int runId) {
    this.runId = runId;
  }

  public String getStartRunName() {
	return mStartRunName;
  }

  public void setStartRunName(String startRunName) {
	mStartRunName = startRunName;
  }
  public long getSortMin() {
		return sortMin;
	  }

  public void setSortMin(long sortMin) {
		this.sortMin = sortMin;
	  }

  public long getSortMax() {
		return sortMax;
	  }

  public void setSortMax(long sortMax) {
		this.sortMax = sortMax;
	  }

  public String getEndRunName() {
	return mEndRunName;
  }

  public void setEndRunName(String endRunName) {
	mEndRunName = endRunName;
  }

  public String getLastStopName() {
	return mLastStopName;
  }

  public void setLastStopName(String lastStopName) {
	mLastStopName = lastStopName;
  }
}
