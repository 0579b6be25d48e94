/*
 * Lets the user pick this phone's model, storage and RAM, and routes the screen through enrollment
 * states of the Nuovo SDK. onCreate caches secrets from Firebase Remote Config and asks
 * LakinConnection for a JSON catalogue keyed by Build.MANUFACTURER and Build.MODEL. The activity
 * keeps that JSON in `response` and reparses it on each spinner pick: a model fills the storage
 * spinner, and a storage entry fills the RAM spinner. Each choice goes into the "types"
 * preferences. A listener registered with NuovoLibEventListener redraws the view when the SDK
 * reports initialisation or an enrollment change, and an intent extra can start enrollment through
 * register().
 */
package mx.dranevio.mx

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.initialize
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.NuovoEventListener
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.HashMap
import java.util.UUID

import mx.dranevio.mx.Adapters.ModalBottomSheet
import mx.dranevio.mx.Adapters.ModalBottomSheetKnow
import mx.dranevio.mx.Helpers.Aes256
import mx.dranevio.mx.Models.LakinConnection

import org.json.JSONObject

/**
 * Serves as the item-selected listener for all three spinners; onItemSelected tells them apart by
 * comparing the AdapterView reference.
 */
class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var context: Context
    var dpwCaracteristicas1: Spinner? = null
    var dpwCaracteristicas2: Spinner? = null
    var dpwModelos: Spinner? = null
    var currentAlmacenamiento: Int = 0
    /**
     * Index of the chosen model in resultado.modelos; the storage spinner handler needs it to find
     * which model's almacenamiento array to read.
     */
    var currentModel: Int = 0
    var currentRam: Int = 0
    /**
     * Raw catalogue JSON, kept so every spinner selection can rebuild its lists from it without
     * another request.
     */
    var response = ""
    private var sdkEventListener: NuovoEventListener? = null
    /**
     * Labels filled in JSON array order, so a spinner position maps straight back to the same
     * index in the matching JSON array.
     */
    var arrAlmacenmiento = arrayOf<String>()
    var arrModelos = arrayOf<String>()
    var arrMemoriaRam = arrayOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        // Writes the string resource into the "types" preferences with commit(), which is
        // synchronous, before anything else runs.
        val r:String  = getString(R.string.adjawoed)
        var preferences = context.getSharedPreferences("types", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("awdaw",r)
        editor.commit()
        Firebase.initialize(context)
        val remoteConfig = Firebase.remoteConfig
        // fetchAndActivate completes asynchronously, so the decrypted values below may not be in
        // preferences yet while the rest of onCreate runs.
        remoteConfig.fetchAndActivate().addOnCompleteListener { it ->

            if (it.isSuccessful) {
                val adj = getString(R.string.adjawoed)
                // Sets the static key on Aes256 before the three decrypt calls, and each call is
                // passed that same key.
                Aes256.adjawoed = adj
                val apiKey = remoteConfig["apiKey"].asString()
                val urlService = remoteConfig["urlService"].asString()
                val apiKeyNuovo = remoteConfig["apiKeyNuovo"].asString()

                val newApi = Aes256.decrypt(apiKey,Aes256.adjawoed)
                val newUrlService = Aes256.decrypt(urlService,Aes256.adjawoed)
                val newApiKeyNuovo = Aes256.decrypt(apiKeyNuovo,Aes256.adjawoed)

                // Reuses the editor created above; the second commit() persists these three
                // decrypted values under their own keys.
                editor.putString("adjawoed",newApi)
                editor.putString("slkfie",newUrlService)
                editor.putString("nfeaoc",newApiKeyNuovo)

                editor.commit()
            }

        }

        setContentView(R.layout.activity_main)
        dpwCaracteristicas1 = findViewById<Spinner>(R.id.dpwCaracteristicas1)
        dpwCaracteristicas2 = findViewById<Spinner>(R.id.dpwCaracteristicas2)
        dpwModelos = findViewById<Spinner>(R.id.dpwModelos)

        // Sets the same listener on all three spinners; setting an adapter later usually fires an
        // initial selection, which cascades model, then storage, then RAM.
        dpwModelos!!.onItemSelectedListener = this
        dpwCaracteristicas1!!.onItemSelectedListener = this
        dpwCaracteristicas2!!.onItemSelectedListener = this
        // Handles an enrollment extra on the launching intent; onNewIntent covers later intents
        // delivered to the running instance.
        checkForAutoEnroll(intent)
        initializeSDKListener()
        NuovoLibEventListener.updateContext(context)
        // Registration pairs with the remove call in onDestroy.
        NuovoLibEventListener.add(sdkEventListener)

        val btnMoreInfo = findViewById<Button>(R.id.btnMoreInfo)

        btnMoreInfo.setOnClickListener {
            Log.d("Nuovo","ffffffff")
            val modalBottomSheet = ModalBottomSheet()

            modalBottomSheet.show(supportFragmentManager, "MY_BOTTOM_SHEET");
        }
        val btnKnowUs = findViewById<FloatingActionButton>(R.id.btnKnowUs)
        btnKnowUs.setOnClickListener{
            Log.d("Nuovo","ffffffff")
            val modalBottomSheet = ModalBottomSheetKnow()

            modalBottomSheet.show(supportFragmentManager, "MY_BOTTOM_SHEET");
        }
        // The array starts empty in every new instance and nothing fills it before this point, so
        // the catalogue is requested on each creation.
        if (arrAlmacenmiento.size <= 0) {
            val connection = LakinConnection()
            connection.setContext(context)
            if (!isOnline(context)) {
                Toast.makeText(
                    context,
                    "Debe contar con una conexion a internet.",
                    Toast.LENGTH_LONG
                )
                    .show()
                // When offline, the activity skips loading the catalogue and leaves the spinners
                // without adapters.
                return
            }
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL


            // Runs the catalogue request synchronously here in onCreate.
            response = connection.getCaracteristicas(manufacturer, model)

            val jobj = JSONObject(response)
            // The code "000" marks success. Any other value is shown in the toast prefixed to the
            // failure text.
            if (jobj.getString("codigo") == "000") {
                val modelos = jobj.getJSONObject("resultado").getJSONArray("modelos")
                // Collects every model's "modelo" name; the list of model names is built only
                // here, once per creation.
                for (
                i in 0..modelos.length()-1
                ) {
                    val model = modelos.getJSONObject(i)


                    arrModelos += model.getString("modelo");

                }
                val aa = ArrayAdapter(context, android.R.layout.simple_spinner_item, arrModelos);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dpwModelos!!.setAdapter(aa);

                val inflater = findViewById<ConstraintLayout>(R.id.viewPreEnrollment)
                inflater.invalidate()
                Toast.makeText(
                    context,
                    "Se obtuvo la informacion del telefono con exito",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "${jobj.getString("codigo")}" + "No se ha podido obtener las caracteristicas del dispositivo",
                    Toast.LENGTH_SHORT
                )
                    .show()

            }
        }
    }
    /**
     * Returns true only when a usable active network is found. A null context, a missing network
     * or an exception on the older path all end at false.
     */
    private fun isOnline(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Before Android Q this uses NetworkInfo.isConnected; from Q on, it checks the active
        // network's transports instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            } catch (ignored: Exception) {
            }
        } else {
            val actNw = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            // Only Wi-Fi, cellular, Ethernet and Bluetooth transports count as online; any other
            // transport returns false.
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                else -> false
            }
        }
        return false
    }

    override fun onItemSelected(arg0: AdapterView<*>, arg1: View, position: Int, id: Long) {
        if (arg0 == dpwCaracteristicas1) {
            // Position indexes the storage labels that the model branch built from the same
            // almacenamiento array.
            val caract1 = arrAlmacenmiento[position]
            Log.d("keeeys", "si me seleccionaste prro " + caract1)
            val jobj = JSONObject(response)
            var preferences = context.getSharedPreferences("types", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("c1",caract1)
            editor.commit()
            // Cleared before refilling so RAM options from an earlier storage pick don't pile up.
            arrMemoriaRam = arrayOf<String>();

            if (jobj.getString("codigo") == "000") {
                val modelos = jobj.getJSONObject("resultado").getJSONArray("modelos")
                // Example: after picking the second model (currentModel = 1) and then the first
                // storage entry (position 0), the RAM list comes from
                // modelos[1].almacenamiento[0].memoria, one "caract2" each.
                val modelo = modelos.getJSONObject(currentModel)
                val almacenamiento = modelo.getJSONArray("almacenamiento")
                val memoria = almacenamiento.getJSONObject(position)
                for (
                i in 0..memoria.getJSONArray("memoria").length()-1
                ) {
                    val memoriaRam = memoria.getJSONArray("memoria").getJSONObject(i)
                    arrMemoriaRam += memoriaRam.getString("caract2");

                }
                val aa = ArrayAdapter(this, android.R.layout.simple_spinner_item, arrMemoriaRam);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dpwCaracteristicas2!!.setAdapter(aa);
            }
        }
        if (arg0 == dpwCaracteristicas2) {
            // Stores the chosen RAM label under "c2"; this is the end of the cascade, so nothing
            // else refreshes.
            val caract2 = arrMemoriaRam[position]
            Log.d("keeeys", "si me seleccionaste prro ram" + caract2)
            var preferences = context.getSharedPreferences("types", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("c2",caract2)
            editor.commit()
        }
        if (arg0 == dpwModelos) {
            // Resets the storage labels and records the model index first, so the storage handler
            // later reads the matching model.
            arrAlmacenmiento = arrayOf<String>()
            val jobj = JSONObject(response)
            currentModel=position
            if (jobj.getString("codigo") == "000") {
                val model = jobj.getJSONObject("resultado").getJSONArray("modelos").getJSONObject(position)
                var preferences = context.getSharedPreferences("types", Context.MODE_PRIVATE)
                val editor = preferences.edit()

                // Saves the chosen model's name under "c3", next to the "c1" and "c2" choices, in
                // the same "types" file.
                editor.putString("c3", model.getString("modelo"))
                editor.commit()

                val almacenmientos = model.getJSONArray("almacenamiento")
                for (
                i in 0..almacenmientos.length()-1
                ) {
                    val model = almacenmientos.getJSONObject(i)


                    arrAlmacenmiento += model.getString("caract1");

                }
                val aa = ArrayAdapter(this, android.R.layout.simple_spinner_item, arrAlmacenmiento);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Giving the storage spinner a new adapter goes on to refill the RAM spinner
                // through the first branch above.
                dpwCaracteristicas1!!.setAdapter(aa);
            }
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>) {
    }

    private fun initializeSDKListener() {
        // The SDK calls back into this object; both the initialisation and enrollment-status
        // callbacks rebuild the screen through initialiazeView.
        sdkEventListener = object : NuovoEventListener {
            override fun onDeviceLocked(): Intent? {
                Log.i("Nuovo", "onDeviceLocked")
                // Returns an Intent for this activity only when SampleApp.OVERRIDE_LOCK_SCREEN is
                // set; otherwise it returns null.
                if (SampleApp.OVERRIDE_LOCK_SCREEN) return Intent(
                    context,
                    MainActivity::class.java
                )
                return null
            }

            override fun onDeviceUnLocked() {
                Log.i("Nuovo", "onDeviceUnLocked")
            }

            override fun onEnrollmentStatusUpdated(enrollmentStatus: EnrollmentStatus?): Boolean {
                Log.i("Nuovo", "onEnrollmentStatusUpdated = " + enrollmentStatus?.description())
                initialiazeView()
                return false
            }

            override fun onLibraryInitialised() {
                Log.i("Nuovo", "onLibraryInitialised")
                initialiazeView()
            }

            override fun postNewReminder(message: Message): Boolean {
                Log.i("Nuovo", "postNewReminder")
                return false
            }
        }
    }

    /**
     * Shows exactly one state from a fixed priority: rooted first, then locked, then enrolled, and
     * otherwise the pre-enrollment form.
     */
    fun initialiazeView() {
        //First Hide all
        findViewById<ConstraintLayout>(R.id.viewPreEnrollment).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.postEnrollmentContainer).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.lockedContainer).setVisibility(View.GONE)

        //Now Initialize the View based on App State
        if (Nuovo.instance().isDeviceRooted()) {
            findViewById<ConstraintLayout>(R.id.viewNotAllowed).setVisibility(View.VISIBLE)
        } else if (Nuovo.instance().isLocked()) {
            findViewById<LinearLayout>(R.id.lockedContainer).setVisibility(View.VISIBLE)
            val lockedView= findViewById<ViewGroup>(R.id.lockedContainer)
            // The locked container is handed to LockedView; the other states pass their containers
            // to EnrollmentView or PreEnrollmentView in the same way.
            LockedView(lockedView)
        } else if (Nuovo.instance().isEnrolled()) {
            findViewById<LinearLayout>(R.id.postEnrollmentContainer).setVisibility(View.VISIBLE)
            val enrollmentView = findViewById<ViewGroup>(R.id.postEnrollmentContainer)
            EnrollmentView(enrollmentView)
        } else {
            findViewById<ConstraintLayout>(R.id.viewPreEnrollment).setVisibility(View.VISIBLE)
            val preEnrollmentView = findViewById<ViewGroup>(R.id.viewPreEnrollment)
            PreEnrollmentView(preEnrollmentView)

        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkForAutoEnroll(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume, so the screen matches the SDK's current state after the user
        // returns.
        initialiazeView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the same listener object that onCreate added.
        NuovoLibEventListener.remove(sdkEventListener)
    }

    private fun checkForAutoEnroll(intent: Intent?) {
        if (intent == null) {
            Log.d("Nuovo", "Null Intent")
            return
        }
        val managedServerURL = intent.extras?.getString("auto_managed_url")
        val enrollmentCode = intent.extras?.getString("auto_enrollment_code")
        Log.d(
            "Nuovo",
            "ManageServerURL-->" + managedServerURL + "enrolment Code-->" + enrollmentCode
        )
        // A managed server URL takes precedence and is only logged; an enrollment code is used
        // only when no such URL is present.
        if (!TextUtils.isEmpty(managedServerURL)) {
            Log.d("NUOVO", "enrollment via managedServerURL is not yet supported")
        } else if (!TextUtils.isEmpty(enrollmentCode)) {
            fun fetchEnrollmentCodeFromNuovoServer(enrollmentCode: String?) {
                // register runs on the io scheduler and its result is delivered on the main
                // thread. RxJava 3 treats a null from fromCallable as an error, which
                // onErrorReturnItem turns into an empty result, so enrollment with the intent's
                // code still runs.
                Observable.fromCallable<String> {
                    try {
                        register()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        "ERROR: " + e.toString()
                    }!!
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).onErrorReturnItem("")
                    .subscribe { _: String? ->
                        Log.d("Nuovo", "Doing enrollment with code-->" + enrollmentCode)
                        val nuovo = Nuovo.instance()
                        // Enrolls with the code taken from the intent; the value from register()
                        // is ignored.
                        nuovo.enrollDevice(context, enrollmentCode)
                    }
            }
            fetchEnrollmentCodeFromNuovoServer(enrollmentCode)
        }
    }

    companion object {

        /**
         * Each call makes a new random UUID, so every registration reports a different device id.
         * It blocks on execute(), so it is called from the io scheduler.
         */
        fun register() : String? {
            val deviceUUID = UUID.randomUUID().toString()
            return try {
                val wdeviceInfo = HashMap<String, String>()
                wdeviceInfo["UUID"] = deviceUUID
                val deviceRegister = RegisterUserRequest(deviceUUID, wdeviceInfo)

                val response =
                    SampleApp.mRestAPI?.updateDeviceInfo(deviceRegister)?.execute()

                // Returns enrollmentKey on an HTTP success, or "ERROR: " plus the error body
                // otherwise. If mRestAPI is null, the `!!` throws and is caught, so the method
                // returns null.
                if (response?.isSuccessful!!) {
                    val result = response.body()
                    Log.i("API", "API CALL SUCCESS")
                    result?.enrollmentKey
                } else {
                    "ERROR: " + response.errorBody()?.string()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
