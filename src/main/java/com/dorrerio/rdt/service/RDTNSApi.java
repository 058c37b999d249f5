/*
 * Declares the ns_ calls made into the host runtime: ids for the test, user, session and page,
 * string and parameter evaluation, page start, and sending RBU stats text.
 */
package com.dorrerio.rdt.service;

import pacJnvmApi.NsNvmMsgDef;

public interface RDTNSApi {

	public int ns_advance_param(String paramName);

	public String ns_eval_string(String str);

	public int ns_get_testid();

	public int ns_get_nvmid();

	public int ns_get_userid();

	public int ns_get_sessinst();

	public int ns_get_groupid();

	public int ns_get_sessid();

	public void ns_send_rbu_stats(String harData);

	public int ns_get_pageId();

	public int ns_get_host_id();
	
	public int ns_get_pageInstance(); 
	
	public double ns_get_page_loadTime();
	
	/**
	 * The response's field2 is split on '|' by the page-start code below to read the partition.
	 */
	public NsNvmMsgDef.NsMsg2_IS ns_start_page_internal(int pageId);

}
