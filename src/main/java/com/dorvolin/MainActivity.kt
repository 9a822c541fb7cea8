package com.dorvolin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.dorvolin.ui.VTApp
import com.dorvolin.ui.theme.VTTheme
import com.dorvolin.viewmodel.NotesViewModel

/** The launcher activity: the whole app is VTApp in VTTheme. */
class MainActivity : ComponentActivity() {
    private val vm: NotesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { VTTheme { VTApp(vm) } }
    }
}
