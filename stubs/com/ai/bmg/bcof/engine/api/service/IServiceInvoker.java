// Stand-in for the engine's API: the engine that loads this component hands this type in.
package com.ai.bmg.bcof.engine.api.service;

import java.util.Map;

public interface IServiceInvoker {

    String getKey();

    Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam) throws Exception;
}
