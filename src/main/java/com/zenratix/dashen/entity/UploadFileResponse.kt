/*
 * Gson fills these two nullable strings from the JSON keys path and url.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

data class UploadFileResponse (
	@SerializedName("path")
	var path: String?= null ,
	@SerializedName("url")
	var url: String ?= null
)
