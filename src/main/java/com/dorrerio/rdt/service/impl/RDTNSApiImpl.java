/*
 * Answers controller API calls with fixed values: the ids are 0 except the test id, which is 1234.
 * The page load time is 0, string evaluation gives null, and sending stats does nothing. Only
 * ns_start_page_internal builds a reply, in the pipe-separated form that RDTLocalWebActionImpl
 * parses. The wrapped NSApi is stored, but no shown method calls it.
 */
package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.service.RDTNSApi;
import com.dorrerio.rdt.util.RDTUtils;

import pacJnvmApi.NSApi;
import pacJnvmApi.NsNvmMsgDef;

public class RDTNSApiImpl extends NSApi implements RDTNSApi{

  NSApi _native_nsapi;
  public RDTNSApiImpl(NSApi nsApi) {
    _native_nsapi = nsApi;
  }

  @Override
  public int ns_advance_param(String paramName) {
    return 0;
  }

  @Override
  public String ns_eval_string(String str) {
    return null;
  }

  @Override
  public int ns_get_testid() {
    // This value appears in the log paths RDTLocalWebActionImpl builds, e.g. "/logs/TR1234/".
    return 1234;
  }

  @Override
  public int ns_get_nvmid() {
    return 0;
  }

  @Override
  public int ns_get_userid() {
    return 0;
  }

  @Override
  public int ns_get_sessinst() {
    return 0;
  }

  @Override
  public int ns_get_groupid() {
    return 0;
  }

  @Override
  public int ns_get_sessid() {
    return 0;
  }

  @Override
  public void ns_send_rbu_stats(String statsData) {
  }

  @Override
  public int ns_get_pageId() {
    return 0;
  }

  @Override
  public int ns_get_host_id() {
    return 0;
 }

  @Override
  public int ns_get_pageInstance() {
    return 0;
  }

  @Override
  public double ns_get_page_loadTime() {
    return 0d;
  }
  
  /**
   * Field2 is '|'-separated, its third item the current partition, as startPageInternal reads it.
   */
  @Override
  public NsNvmMsgDef.NsMsg2_IS ns_start_page_internal(int pageId) {
    // For example, pageId 3 gives "3|0|" followed by the current partition.
    String outMsg = pageId + "|0|" + RDTUtils.getCurrentPartition();
    return NsNvmMsgDef.NsMsg2_IS.newBuilder().setField1(pageId).setField2(outMsg).build();
  }
}
