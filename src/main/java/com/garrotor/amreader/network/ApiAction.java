/*
 * Names each kind of request that ServerRequestTask can have in flight; the current value picks
 * the response parser, travels back inside each BillingResult, and ActionNone marks the task idle.
 */
package com.garrotor.amreader.network;

public enum ApiAction {
	ActionNone,
	ActionInitApp,
	ActionGetIssue,
	ActionGetListIssue,
	ActionRegister,
	ActionForgotPassword,
    ActionChangePassword,
	ActionGetLoginURI,
	ActionGetAds,
	ActionGetTwitterTimeline,
	ActionGetLoginToken,
	ActionGetProductList,
	ActionGetEventList,
	ActionGetBannerList,
	ActionGetEntitlements,
	ActionPurchase,
	ActionGetLastestNewLists,
	ActionRegisterTokenGcm,
	ActionSearch,
	ActionSerchCompleted,
    ActionLoadMoreMagazines,
    ActionReadLastNews,
	ActionGetUserInfo,
}
