package us.renvonex.templatedtexts

import android.content.ContentResolver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the MainViewModel with the repository and content resolver it needs.
 */
class LoginViewModelFactory(
    private val dataStoreRepository: DataStoreRepository,
    private val contentResolver: ContentResolver
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MainViewModel(dataStoreRepository, contentResolver) as T
}
