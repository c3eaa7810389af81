package com.garrotor.amreader.model;

/** A group of stories in the content menu. */
public class GroupStory extends IssueGroup {
}
