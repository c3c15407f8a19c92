/*
 * Stand-in for the route-tracking SDK's trace: the entity whose fixes are recorded.
 */
package com.baidu.trace;

import android.content.Context;

public class Trace {

    private String entityName;

    public Trace(Context context, long serviceId, String entityName, int traceType) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
