/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.mirafen.util;

public interface Marker2 {

}
