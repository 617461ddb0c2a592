/*
 * Inherits every package trigger entry point from the base class unchanged.
 */
package com.lanvebex;

public class ENOXPackageFoundationTrigger_mxJPO extends ENOXPackageFoundationTriggerBase_mxJPO {

}
