package com.garrotor.amreader.view.issueitem;

/**
 * Issue item events; no member is held or called yet.
 */
public interface IssueItemListener {
}
