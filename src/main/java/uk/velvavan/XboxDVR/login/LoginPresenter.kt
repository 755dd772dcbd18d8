/*
 * Coordinates the login flow between a LoginView and a LoginDataSource. start sets up the view and
 * logs the screen; login shows loading and subscribes to the fetch. Each response hides loading,
 * then either saves the gamer and opens the tabs, or shows the error message as a short toast.
 */
package uk.velvavan.XboxDVR.login

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import android.widget.Toast
import app.api.ApiResponse
import app.api.ErrorResponse
import app.api.ServiceError
import app.api.SuccessResponse
import uk.velvavan.XboxDVR.gamer.Gamer

class LoginPresenter(private val view: LoginView,
                     private val repository: LoginDataSource) {

    fun start() {
        view.setupViews()
        view.logScreenView("Login")
    }

    fun login(gamertag: String) {
        view.showLoading()
        fetchGamer(gamertag)
    }

    fun onResume() {
        view.applyTheme()
    }

    private fun fetchGamer(gamertag: String) {
        // Only an onNext consumer is given, so the work here runs once per emitted ApiResponse.
        repository.fetchGamer(gamertag).subscribe(Consumer<ApiResponse<Gamer>> {
            view.hideLoading()

            // A response that is neither a SuccessResponse nor an ErrorResponse hides loading and
            // does nothing else.
            when (it) {
                is SuccessResponse -> saveGamer(it.data)
                is ErrorResponse -> showError(it.error)
            }
        })
    }

    private fun saveGamer(gamer: Gamer) {
        // The gamer is stored before the view navigates away.
        repository.saveGamer(gamer)
        view.openTabbedActivity(gamer)
    }

    private fun showError(error: ServiceError) {
        view.showMessage(error.message, Toast.LENGTH_SHORT)
    }

    companion object

    interface LoginDataSource {
        fun fetchGamer(gamertag: String): Observable<ApiResponse<Gamer>>
        fun saveGamer(gamer: Gamer)
    }

    interface LoginView {
        fun setupViews()
        fun applyTheme()
        fun logScreenView(screenName: String)
        fun showLoading()
        fun hideLoading()
        fun showMessage(message: String, duration: Int)
        fun openTabbedActivity(gamer: Gamer)
    }

}
