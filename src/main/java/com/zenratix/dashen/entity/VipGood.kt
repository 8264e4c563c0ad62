package com.zenratix.dashen.entity

import dssy.E40
import dssy.Wy

/**
 * Price is text, not a number; every field except selected may be null.
 */
data class VipGood (
	@E40("productId")
	var productId: String? = null,
	@E40("productName")
	var productName: String? = null,
	@E40("vipDays")
	var vipDays : Int? = null,
	@E40("price")
	var price : String? = null,
	@E40("promotionText")
	var promotionText : String? = null,
	@E40("tag")
	var tag:  String? = null,
	@Wy
	var selected: Boolean = false
)
