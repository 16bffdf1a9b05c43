package com.pelrabex.apps.proplayer;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelrabex.apps.proplayer.permission.C2D_MESSAGE";
    }
}
