package com.android.htccontacts;

/**
 * List of feature variables.
 *
 */
public class HtcFeatureList
{

     /**
      * Compile-time constant; code guarded by it is left out while it is false.
      */
     public static final boolean FEATURE_N11 = 
	            false
	          ;
    
}
