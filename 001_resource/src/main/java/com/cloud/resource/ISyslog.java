package com.cloud.resource;

import java.util.Map;

/**
 * Declares log search, job run step lookup by id and job instance cancellation, all with raw Map
 * results.
 */
public interface ISyslog {

    Map searchSyslog(Map params);

    Map searchJobRunStep(String id);

    Map cancelJobInstance(Map params);
}
