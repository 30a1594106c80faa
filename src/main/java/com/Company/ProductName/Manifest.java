/*
 * Declares one permission name as a compile-time constant in a nested holder class.
 */
package com.Company.ProductName;

public final class Manifest {
    
    public static final class permission {
        
        public static final String C2D_MESSAGE = "simulator.kingdom.rpg.hc.my.com.hustlecastle.permission.C2D_MESSAGE";
    }
}
