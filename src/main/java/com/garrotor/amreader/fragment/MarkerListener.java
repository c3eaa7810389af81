/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.garrotor.amreader.fragment;

public interface MarkerListener {

}
