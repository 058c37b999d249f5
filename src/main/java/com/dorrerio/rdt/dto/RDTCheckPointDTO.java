/*
 * Holds one checkpoint's text with its fail value and the action to take on failure, all three
 * starting as empty strings rather than null; toString prints all three.
 */
package com.dorrerio.rdt.dto;

/**
 * This class DTO check point data
 *
 */
public class RDTCheckPointDTO {

  private String ActionOnFail = "";
  private String fail = "";
  private String checkPointStr = "";

  public String getActionOnFail() {
    return ActionOnFail;
  }

  public void setActionOnFail(String actionOnFail) {
    ActionOnFail = actionOnFail;
  }

  public String getFail() {
    return fail;
  }

  public void setFail(String fail) {
    this.fail = fail;
  }

  public String getCheckPointStr() {
    return checkPointStr;
  }

  public void setCheckPointStr(String checkPointStr) {
    this.checkPointStr = checkPointStr;
  }


  @Override
  public String toString() {
    return "RDTCheckPointDTO [ActionOnFail=" + ActionOnFail + ", fail=" + fail + ", checkPointStr="
        + checkPointStr + "]";
  }

}
