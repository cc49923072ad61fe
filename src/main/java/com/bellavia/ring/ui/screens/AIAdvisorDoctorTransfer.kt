/*
 * Moves the user from the advisor to a consultation in two backend calls: fetch the doctor list,
 * then create a consultation with the first doctor. Only when both calls return code 0 and a
 * non-empty id does it call onClose and then onOpenDoctorChat with that id.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.network.CloudBaseResponse

import org.json.JSONObject

suspend fun transferToDoctor(
    token: String,
    onClose: () -> Unit,
    onOpenDoctorChat: (String) -> Unit,
    openingDoctorChat: MutableState<Boolean>
) {
    val gson = Gson()
    try {
        // Step 1: List available doctors
        val listRes: CloudBaseResponse = BackendApiClient.get("/api/doctor/list", emptyMap(), token = token)
        if (listRes.code == 0 && listRes.data != null) {
            // The response data is serialized back to a JSON string with Gson so that org.json can
            // read it by key.
            val json = gson.toJson(listRes.data)
            val obj = JSONObject(json)
            val list = obj.optJSONArray("list")
            // Only the first entry is used. A missing list or userId yields an empty string, and
            // an empty list makes getJSONObject throw, which the catch below absorbs.
            val doctorId = list?.getJSONObject(0)?.optString("userId") ?: ""

            if (doctorId.isNotEmpty()) {
                // Step 2: Create consultation
                val createRes: CloudBaseResponse = BackendApiClient.post("/api/doctor/consultations", mapOf("doctorId" to doctorId, "title" to "云禾顾问转接"), token = token)
                if (createRes.code == 0 && createRes.data != null) {
                    val cJson = gson.toJson(createRes.data)
                    val consultObj = JSONObject(cJson)
                    val consultationId = consultObj.optString("id")
                    if (consultationId.isNotEmpty()) {
                        onClose()
                        onOpenDoctorChat(consultationId)
                    }
                }
            }
        }
    } catch (_: Exception) { }
    // This runs after success, after a non-zero code and after a caught exception, so the caller's
    // loading flag is cleared in each case.
    openingDoctorChat.value = false
}
