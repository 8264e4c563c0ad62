package expo.modules.photospicker

/**
 * 复制循环中检测到取消时抛出；copyToCache 删除半截文件后将其转为 ERR_PICKER_CANCELLED。
 */
internal class ImportCancelledException : Exception()
