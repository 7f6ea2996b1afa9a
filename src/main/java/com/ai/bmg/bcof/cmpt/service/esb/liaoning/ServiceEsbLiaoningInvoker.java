/*
 * Adapts an engine service call to the shape that ESBHttpJSONLiaoningInvoke.invokeESB expects.
 * invokeService copies the system map, fills defaults for operator, organisation, channel and
 * serial, and builds a business map from four codes in the system map plus the caller's business
 * entries. It then times the ESB call and logs the cost.
 */
package com.ai.bmg.bcof.cmpt.service.esb.liaoning;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ServiceEsbLiaoningInvoker implements IServiceInvoker{

	/**
	 * Shared across threads, so it is used only inside a synchronized block, since
	 * SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final transient Logger log = LoggerFactory.getLogger(ServiceEsbLiaoningInvoker.class);
	public String getKey() {
		return "2";
	}

	public Object invokeService(final String domainServiceCode, final DomainInterfaceModel info, final Map busiParam, final Map sysParam) throws Exception {
	    Map newSysParam = new HashMap();
		String opCode = (String)sysParam.get("OpId");

		if(StringUtils.isEmpty(opCode)){
			opCode = "10086001";
		}
		String orgCode = (String)sysParam.get("OrgId");
		if(StringUtils.isEmpty(orgCode)){
			orgCode = "abilityOperateServer";
		}
		// The channel is read from channelCode but stored as channelId, with "0" when absent.
		String channelId = (String)sysParam.get("channelCode");
		if(StringUtils.isEmpty(channelId)){
			channelId = "0";
		}
		String busiSerial = (String)sysParam.get("busiSerial");
        if(StringUtils.isEmpty(busiSerial)) {
            // timestamp followed by a six-digit random number
            synchronized (sdf) {
                busiSerial = sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 100000);
            }

		}
		// putAll runs first so the four defaulted values override the caller's entries, while the
		// caller's map stays unchanged.
		newSysParam.putAll(sysParam);
		newSysParam.put("OpId",opCode);//营业员工号
		newSysParam.put("OrgId",orgCode);  //组织id
		newSysParam.put("channelId",channelId);//渠道ID
		newSysParam.put("busiSerial",busiSerial);//请求流水号
        Map newBusiParam = new HashMap();
        String abilityCode = (String)sysParam.get("abilityCode");
        String tenantCode = (String)sysParam.get("tenantCode");
        String scenarioCode = (String)sysParam.get("scenarioCode");
        String channelCode = (String)sysParam.get("channelCode");
        newBusiParam.put("abilityCode",abilityCode);
        newBusiParam.put("tenantCode",tenantCode);
        newBusiParam.put("scenarioCode",scenarioCode);
        newBusiParam.put("channelCode",channelCode);
        // Business entries come from the BUSI_INFO map when present, otherwise from the whole
        // business map; added after the four codes, they override them, and a BUSI_INFO that is
        // not a map adds nothing.
        Object busiInfo = busiParam.get("BUSI_INFO");
        if (null == busiInfo) {
            newBusiParam.putAll(busiParam);
        }else if(busiInfo instanceof Map){
            newBusiParam.putAll((Map)busiInfo);
        }
        long startTime=new Date().getTime();
		Object ret = ESBHttpJSONLiaoningInvoke.invokeESB(domainServiceCode, newBusiParam, newSysParam);
        long endTime=new Date().getTime();
        long costTime = endTime - startTime;
        log.error("ESB:"+abilityCode+"|"+tenantCode+"|"+scenarioCode+"|"+channelCode+"|"+domainServiceCode+">costTime"+costTime);
		return ret;
	}
}
