package com.seltetor.sdk;

public class ModelResult {
    private final Object obj;

    public ModelResult(Object obj) {
        this.obj = obj;
    }

    /** The answer's model, or its text where the call has no model. */
    public Object getObj() {
        return obj;
    }
}
