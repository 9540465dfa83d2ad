package aris.kots.instamassunfollow.ui.bsase

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import aris.kots.instamassunfollow.R

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every subclass gets the activity_main layout unless it calls setContentView again.
        setContentView(R.layout.activity_main)
    }

    /**
     * Creates a [ViewModelProvider.Factory] so that you can create your viewModels with parameters.
     *
     * Use it by calling this inside your Activity/Fragment:
     * val factory = viewModelFactory { YourViewModel(params) }
     * val viewModel = ViewModelProvider(this, factory).get(YourViewModel::class.java)
     */
    protected fun <VM : ViewModel> viewModelFactory(f: () -> VM) = object : ViewModelProvider.Factory {
        // The cast is unchecked: the factory returns f() for whatever class is requested, so only
        // ask it for the VM type f builds.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(aClass: Class<T>) = f() as T
    }

    fun displayToast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

}
