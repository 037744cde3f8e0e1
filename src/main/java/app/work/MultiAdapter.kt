package app.work

import android.content.ClipData
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.z_2
import androidx.core.view.ViewCompat
import androidx.core.view.c_2
import androidx.core.view.d_2
import app.accessibility.MenuCallback
import app.accessibility.ViewHolderInfo
import app.compat.OpenCallback
import app.config.OpenConfig
import app.core.RequestHolder
import app.html.Element
import app.html.ElementFirst
import app.html.ElementSecond
import app.html.ElementThird
import app.html.select.ElementVisitor
import app.input.ContentInfoSource
import app.navigation.Destination
import app.navigation.DestinationStep
import app.navigation.GraphNode
import app.navigation.NavController
import app.navigation.NavOptions
import app.navui.NavHelper
import app.pagespeed.MenuTools
import app.sequences.SequenceUtils
import app.sqlite.Factory
import app.sqlite.SupportSQLiteOpenHelper
import app.sqlite.framework.NoBackupOpenHelper
import app.views.NavGraphWrapper
import com.example.webTest.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat.CanvasOperation
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener
import com.google.android.material.navigation.NavigationView
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.Util

/**
 * The tag and receiver decide the behaviour, and each interface method casts receiver to the type
 * it needs. run(canvas) uses tag 6 for MaskableFrameLayout; every other tag goes to
 * NavigationView.
 */
class MultiAdapter(val tag: Int, val receiver: Any) : Factory, OnItemSelectedListener, EventListener.Factory, ElementVisitor, MenuCallback, CanvasOperation {
    override fun create(databaseConfiguration: OpenConfig): SupportSQLiteOpenHelper {
        val context = receiver as Context
        val configuration = databaseConfiguration
        val callback = configuration.callback as OpenCallback
        val name = configuration.name as String?
        if (name.isNullOrEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no" + " backup directory.")
        }
        return NoBackupOpenHelper(context, name, callback, true, true)
    }

    fun commitInputContent(host: RequestHolder, flags: Int, opts: Bundle?): Boolean {
        var inputContentInfo = opts
        // On API 25 and above with flag bit 1 set, permission is requested before anything is
        // delivered. If that request fails, the method returns false and no content is sent.
        if (Build.VERSION.SDK_INT >= 25 && flags and 1 != 0) {
            try {
                (host.content as ContentInfoSource).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (host.content as ContentInfoSource).unwrap() as Parcelable
            // The caller's bundle is copied rather than modified, and a fresh one is created when
            // opts is null.
            inputContentInfo = if (inputContentInfo == null) {
                Bundle()
            } else {
                Bundle(inputContentInfo)
            }
            inputContentInfo.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val source = host.content as ContentInfoSource
        val clip = ClipData(
            source.description(),
            ClipData.Item(source.contentUri())
        )
        // Source 2 marks content coming from the input method
        val builder: c_2 = if (Build.VERSION.SDK_INT >= 31) {
            RequestHolder(clip, 2)
        } else {
            d_2().apply {
                c = clip
                d = 2
            }
        }
        builder.m(source.linkUri())
        builder.l(inputContentInfo)
        val payload = builder.a()
        // The result is true only when performReceiveContent returns null, meaning the receiver
        // consumed all the content.
        return ViewCompat.performReceiveContent(receiver as z_2, payload) == null
    }

    override fun create(call: Call): EventListener {
        return Util.a(receiver as EventListener, call)
    }

    /**
     * Text from the three element kinds is appended in visit order, and other kinds add nothing.
     * depth is ignored.
     */
    override fun visit(element: Element, depth: Int) {
        val res = receiver as StringBuilder
        when (element) {
            is ElementFirst -> {
                res.append(element.text())
            }
            is ElementSecond -> {
                res.append(element.text())
            }
            is ElementThird -> {
                res.append(element.text())
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (tag) {
            1 -> {
                val activity = receiver as MainActivity
                // Safe call: Ako baš ovde pukne, vrati false
                val navController = activity.navController ?: return false

                activity.navigateTo(
                    navController = navController,
                    id = item.itemId,
                    navOptions = NavOptions(
                        singleTop = true,
                        restoreState = false,
                        popUpTo = -1,
                        inclusive = false,
                        saveState = false,
                        enterAnim = -1,
                        exitAnim = -1,
                        popEnterAnim = -1,
                        popExitAnim = -1
                    )
                )
            }
            else -> {
                val navController = receiver as NavController
                val backStackHolder = navController.backStackHolder
                // The !! operators throw if there is no current destination or if it has no parent
                // graph.
                val graph = backStackHolder.currentDestination()!!.parent!!

                // Enter, exit, pop enter and pop exit animation resources
                val enterAnim: Int
                val exitAnim: Int
                val popEnterAnim: Int
                val popExitAnim: Int
                // The animation set depends on whether the item's node in the parent graph is a
                // GraphNode.
                if (graph.findNode(item.itemId) is GraphNode) {
                    enterAnim = 2130772012
                    exitAnim = 2130772013
                    popEnterAnim = 2130772014
                    popExitAnim = 2130772015
                } else {
                    enterAnim = 2130837538
                    exitAnim = 2130837539
                    popEnterAnim = 2130837540
                    popExitAnim = 2130837541
                }

                val popUpToId: Int
                val saveState: Boolean
                // Items whose order lacks CATEGORY_SECONDARY pop up to the last destination
                // generated from the graph and save state. Secondary items leave the back stack
                // untouched.
                if (item.order and Menu.CATEGORY_SECONDARY == 0) {
                    popUpToId = (SequenceUtils.last(
                        SequenceUtils.generate(backStackHolder.graph(), DestinationStep(2))
                    ) as Destination).impl.id
                    saveState = true
                } else {
                    popUpToId = -1
                    saveState = false
                }

                val options = NavOptions(
                    singleTop = true,
                    restoreState = true,
                    popUpTo = popUpToId,
                    inclusive = false,
                    saveState = saveState,
                    enterAnim = enterAnim,
                    exitAnim = exitAnim,
                    popEnterAnim = popEnterAnim,
                    popExitAnim = popExitAnim
                )

                try {
                    // This returns true only if, after navigating, the current destination matches
                    // the item id.
                    navController.navigate(item.itemId, null, options)

                    val currentDestination = backStackHolder.currentDestination()
                    currentDestination != null && NavHelper.matchDestination(item.itemId, currentDestination)
                } catch (e: IllegalArgumentException) {
                    Log.i(
                        "NavigationUI",
                        "Ignoring onNavDestinationSelected for MenuItem ${MenuTools.displayName(NavGraphWrapper(
                            navController.context, 1), item.itemId)} as it cannot be found from the current destination ${
                            backStackHolder.currentDestination()
                        }",
                        e
                    )
                    false
                }
            }
        }
    }

    override fun perform(view: View, viewHolderInfo: ViewHolderInfo): Boolean {
        return BottomSheetDragHandleView.c(receiver as BottomSheetDragHandleView, view)
    }

    override fun run(canvas: Canvas) {
        when (tag) {
            6 -> {
                MaskableFrameLayout.b(receiver as MaskableFrameLayout, canvas)
            }
            else -> {
                NavigationView.a(receiver as NavigationView, canvas)
            }
        }
    }
}
