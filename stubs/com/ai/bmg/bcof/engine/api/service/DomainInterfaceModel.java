// Stand-in for the engine's API: the engine that loads this component hands this type in.
package com.ai.bmg.bcof.engine.api.service;

public class DomainInterfaceModel {
}
