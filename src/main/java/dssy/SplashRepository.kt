package dssy

import androidx.lifecycle.ViewModel

/** What the splash screen loads: the app's config. */
class SplashRepository(private val appConfigViewModel: AppConfigViewModel) {
    fun loadConfig() = appConfigViewModel.loadConfig()
}

/** Starts loading the config as soon as the splash screen is made. */
class SplashViewModel(repository: SplashRepository) : ViewModel() {
    init {
        repository.loadConfig()
    }
}
