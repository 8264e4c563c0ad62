/*
 * Gson fills these nullable fields from JSON keys of the same names, and absent keys stay null;
 * price is kept as text, not a number.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

data class VipGood (
	@SerializedName("productId")
	var productId: String? = null,
	@SerializedName("productName")
	var productName: String? = null,
	@SerializedName("vipDays")
	var vipDays : Int? = null,
	@SerializedName("price")
	var price : String? = null,
	@SerializedName("promotionText")
	var promotionText : String? = null,
	@SerializedName("tag")
	var tag:  String? = null,
	@Transient
	var selected: Boolean = false
)
