package app.extractor

import app.synotra.ConfigDefaults
import okhttp3.OkHttpClient

/** The extractor's download client (ConfigDefaults 8: follows redirects), built on first use. */
class DownloadClient : Lazy<OkHttpClient> by lazy({ ConfigDefaults(8).invoke() as OkHttpClient })
