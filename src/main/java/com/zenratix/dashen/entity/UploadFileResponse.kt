package com.zenratix.dashen.entity

import dssy.E40

/**
 * Both fields are nullable and default to null; callers must check before use.
 */
data class UploadFileResponse (
	@E40("path")
	var path: String?= null ,
	@E40("url")
	var url: String ?= null
)
