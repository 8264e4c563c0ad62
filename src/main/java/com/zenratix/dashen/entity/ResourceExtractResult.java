/*
 * Holds the result of a resource extraction: a text string, a list of Media items, an int overseas
 * flag and an illegal flag. Each Media carries preview and resource URLs, request headers, a type
 * string, a scale and a list of Format variants with audio and video URLs, sizes, extensions and
 * quality values. Media and Format each keep their own selection flag. Only text, scale and the
 * selection flags have setters; the other fields are read-only here.
 */
package com.zenratix.dashen.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;
import java.util.Map;

/**
 * 资源提取结果
 */
public final class ResourceExtractResult {

    /**
     * A single shared instance; its checks take int flags as arguments and read no object state.
     */
    public static final Companion Companion = new Companion(null);
    private boolean illegal;
    private List<Media> medias;
    /**
     * Stored as an int, so passing it to Companion.isOversea yields true only when it holds 1.
     */
    private int overseas;
    private String text;

    public final boolean getIllegal() {
        return this.illegal;
    }

    public final List<Media> getMedias() {
        return this.medias;
    }

    public final int getOverseas() {
        return this.overseas;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String str) {
        this.text = str;
    }



    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * All three checks use the same rule that only 1 counts as true, so 0, 2 or -1 each give
         * false; they differ only in name.
         */
        public final boolean isDefault(int i) {
            return i == 1;
        }

        public final boolean isOversea(int i) {
            return i == 1;
        }

        public final boolean isSeparate(int i) {
            return i == 1;
        }
    }

    


    /**
     * 媒体
     */
    public static final class Media {
        private List<Format> formats;
        private Map<String, String> headers;
        private String media_type;
        private String preview_url;
        private String resource_url;
        /**
         * Stays 0.0 until setScale is called.
         */
        private float scale;
        /**
         * Media start selected, while Format starts unselected, so a fresh media item counts as
         * chosen until setSelected(false) is called.
         */
        private boolean isSelected = true;

        public final List<Format> getFormats() {
            return this.formats;
        }

        public final Map<String, String> getHeaders() {
            return this.headers;
        }

        public final String getMedia_type() {
            return this.media_type;
        }

        public final String getPreview_url() {
            return this.preview_url;
        }

        public final String getResource_url() {
            return this.resource_url;
        }

        public final float getScale() {
            return this.scale;
        }

        public final boolean isSelected() {
            return this.isSelected;
        }

        public final void setScale(float f) {
            this.scale = f;
        }

        public final void setSelected(boolean z) {
            this.isSelected = z;
        }

        


        /**
         * 媒体格式
         */
        public static final class Format {
            private String audio_ext;
            private String audio_size;
            private String audio_url;
            /**
             * Read through getDefault; Companion.isDefault(getDefault()) is true only when this
             * holds 1.
             */
            private int default_;
            private boolean isSelected;
            private int quality;
            private final String quality_note;
            private int separate;
            private String video_ext;
            /**
             * Video size is a long while audio_size is a String, so the two sizes can't be
             * compared without converting one of them.
             */
            private long video_size;
            private final String video_url;

            /**
             * The two final string fields are set to empty strings here and this class gives them
             * no setter, so getVideo_url and getQuality_note start from an empty string rather
             * than null.
             */
            public Format() {
                video_url = "";
                quality_note = "";
            }

            public final String getAudio_ext() {
                return this.audio_ext;
            }

            public final String getAudio_size() {
                return this.audio_size;
            }

            public final String getAudio_url() {
                return this.audio_url;
            }

            public final int getDefault() {
                return this.default_;
            }

            public final int getQuality() {
                return this.quality;
            }

            public final String getQuality_note() {
                return this.quality_note;
            }

            public final int getSeparate() {
                return this.separate;
            }

            public final String getVideo_ext() {
                return this.video_ext;
            }

            public final long getVideo_size() {
                return this.video_size;
            }

            public final String getVideo_url() {
                return this.video_url;
            }

            public final boolean isSelected() {
                return this.isSelected;
            }

            public final void setSelected(boolean z) {
                this.isSelected = z;
            }
        }
    }
}
