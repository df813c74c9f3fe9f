/*
 * An empty abstract base class with no members.
 */
package com.belnelor.engine;

public abstract class ScannerBase {
}
