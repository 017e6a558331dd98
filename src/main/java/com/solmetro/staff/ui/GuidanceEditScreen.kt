package com.solmetro.staff.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The marker a body carries where a picture stands, e.g. "{{img:abc}}". */
fun markerTok(id: String): String = "{{img:$id}}"

/** Appends the picture's marker as its own paragraph, unless the body already has it. */
fun ensureMarkerInBody(body: String, id: String): String {
    val m = markerTok(id)
    return when {
        body.contains(m) -> body
        body.isBlank() -> m
        else -> body.trimEnd() + "\n\n" + m
    }
}

/** Removes every marker of the picture; lines left blank by it go, and no double blank lines stay. */
fun removeMarkerFromBody(body: String, id: String): String {
    val m = markerTok(id)
    val out = mutableListOf<String>()
    for (line in body.lines()) {
        val l = line.replace(m, "")
        if (line.contains(m) && l.isBlank()) continue
        if (l.isBlank() && out.lastOrNull()?.isBlank() == true) continue
        out += l
    }
    return out.joinToString("\n").trim()
}

/** Whitespace-separated words. */
internal fun guidanceWords(body: String): Int = body.split(Regex("\\s+")).count { it.isNotBlank() }

/** Fills the editor from the article list (there is no single-article call). */
private suspend fun loadGuidanceArticle(
    session: StaffSession,
    api: StaffApi,
    articleId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fill: (JSONObject) -> Unit,
) {
    busy.value = true
    error.value = null
    try {
        val arr = api.guidanceArticles(session.token ?: throw IllegalStateException("no token"))
        val a = (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("id") == articleId }
            ?: throw IllegalStateException("not_found")
        fill(a)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}

@Composable
fun GuidanceEditScreen(
    api: StaffApi,
    session: StaffSession,
    articleId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val titleEn = remember { mutableStateOf("") }
    val titleUr = remember { mutableStateOf("") }
    val bodyEn = remember { mutableStateOf("") }
    val bodyUr = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("general") }
    val status = remember { mutableStateOf("DRAFT") }
    val currentId = remember { mutableStateOf(articleId) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val images = remember { mutableStateOf(JSONArray()) }
    val pendingPics = remember { mutableStateOf<List<PendingPic>>(emptyList()) }
    val defaultAlign = remember { mutableStateOf("full") }
    val defaultSize = remember { mutableStateOf("MEDIUM") }
    var confirmDelete by remember { mutableStateOf(false) }
    val enWords = guidanceWords(bodyEn.value)
    val urWords = guidanceWords(bodyUr.value)
    val pictureAdded = stringResource(R.string.guidance_image_ok)

    LaunchedEffect(articleId) {
        if (articleId != null) {
            loadGuidanceArticle(session, api, articleId, busy, error) { a ->
                titleEn.value = a.optString("titleEn")
                titleUr.value = a.optString("titleUr")
                bodyEn.value = a.optString("bodyEn")
                bodyUr.value = a.optString("bodyUr")
                category.value = a.optString("category", "general")
                status.value = a.optString("status", "DRAFT")
                images.value = a.optJSONArray("images") ?: JSONArray()
            }
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val aid = currentId.value
        if (aid == null) {
            // Not saved yet: queue it under a temporary marker; the save uploads it and swaps the marker.
            val tempId = "tmp-" + UUID.randomUUID().toString().take(8)
            pendingPics.value = pendingPics.value + PendingPic(tempId, uri, defaultAlign.value, defaultSize.value)
            bodyEn.value = ensureMarkerInBody(bodyEn.value, tempId)
            bodyUr.value = ensureMarkerInBody(bodyUr.value, tempId)
            info.value = pictureAdded
        } else {
            scope.launch {
                pickAndUploadGuidanceImage(
                    session, api, aid, busy, error, info, context, uri, defaultAlign, defaultSize,
                    images, bodyEn, bodyUr, titleEn, titleUr, category,
                )
            }
        }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = StaffColors.green,
        unfocusedBorderColor = StaffColors.line,
        focusedLabelColor = StaffColors.green,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(
                stringResource(if (currentId.value == null) R.string.guidance_new else R.string.guidance_edit),
                color = StaffColors.ink,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.guidance_words_hint), color = StaffColors.mute, fontSize = 13.sp)
            Text(stringResource(R.string.guidance_status, status.value), color = StaffColors.ink)
            if (busy.value) CircularProgressIndicator(color = StaffColors.green)
            error.value?.let { Text(it, color = StaffColors.red) }
            info.value?.let { Text(it, color = StaffColors.green) }
            Spacer(Modifier.height(8.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StaffColors.card, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                OutlinedTextField(
                    value = titleEn.value,
                    onValueChange = { titleEn.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guidance_title_en)) },
                    singleLine = true,
                    colors = fieldColors,
                )
                OutlinedTextField(
                    value = bodyEn.value,
                    onValueChange = { bodyEn.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(stringResource(R.string.guidance_body_en)) },
                    supportingText = { WordCountLabel(enWords)() },
                    colors = fieldColors,
                )
                OutlinedTextField(
                    value = category.value,
                    onValueChange = { category.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guidance_category)) },
                    singleLine = true,
                    colors = fieldColors,
                )
            }
            Spacer(Modifier.height(8.dp))
            GuidanceEditCardContent(fieldColors, titleUr, bodyUr, urWords)()
            Spacer(Modifier.height(8.dp))

            Button(
                onClick = {
                    scope.launch {
                        saveGuidanceArticle(
                            session, enWords, urWords, api, busy, error, info, titleEn, titleUr, bodyEn, bodyUr,
                            currentId, category, status, pendingPics, context, images,
                        )
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
            ) { Text(stringResource(R.string.guidance_save)) }
            // Publishing needs a saved id.
            if (currentId.value != null) {
                if (status.value == "PUBLISHED") {
                    OutlinedButton(
                        onClick = { scope.launch { unpublishGuidance(session, api, busy, error, currentId, status, info) } },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.guidance_unpublish)) }
                } else {
                    Button(
                        onClick = {
                            scope.launch {
                                saveAndPublishGuidance(
                                    session, enWords, urWords, api, busy, error, currentId,
                                    titleEn, titleUr, bodyEn, bodyUr, category, status, info,
                                )
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = StaffColors.emerald),
                    ) { Text(stringResource(R.string.guidance_publish)) }
                }
                OutlinedButton(
                    onClick = { confirmDelete = true },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.guidance_remove_article), color = StaffColors.red) }
            }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.guidance_back_list), color = StaffColors.greenDark)
            }

            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.guidance_images), color = StaffColors.ink, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.guidance_picture_hint), color = StaffColors.mute, fontSize = 13.sp)
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.guidance_add_image)) }
            if (pendingPics.value.isNotEmpty()) {
                Text(stringResource(R.string.guidance_pending_image, pendingPics.value.size), color = StaffColors.amber)
            }
            val imgs = images.value
            for (i in 0 until imgs.length()) {
                GuidanceImageRow(imgs.getJSONObject(i)) { change ->
                    val imgId = imgs.getJSONObject(i).optString("id")
                    scope.launch {
                        when (change) {
                            "remove" -> RemoveGuidanceImageAction(
                                session, api, imgId, busy, currentId, images, bodyEn, bodyUr, titleEn, titleUr, category, info, error,
                            )()
                            "left", "center", "right", "full" ->
                                PatchGuidanceImageAction(session, api, imgId, change, currentId, images, error)()
                            else -> try {
                                val t = session.token ?: return@launch
                                val aid = currentId.value ?: return@launch
                                val res = if (change == "up" || change == "down") {
                                    api.patchGuidanceImage(t, aid, imgId, move = change)
                                } else {
                                    api.patchGuidanceImage(t, aid, imgId, size = change)
                                }
                                images.value = res.optJSONArray("images") ?: images.value
                            } catch (e: Exception) {
                                error.value = e.message
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.guidance_preview), color = StaffColors.ink, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.guidance_preview_hint), color = StaffColors.mute, fontSize = 13.sp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StaffColors.card, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                GuidancePreviewBody(titleEn.value, bodyEn.value, images.value, pendingPics.value)
                Spacer(Modifier.height(12.dp))
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    GuidancePreviewBody(titleUr.value, bodyUr.value, images.value, pendingPics.value)
                }
            }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(stringResource(R.string.guidance_remove_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { GuidanceEditDeleteTask(session, api, onSaved, busy, error, currentId, info)() }
                }) { Text(stringResource(R.string.ok), color = StaffColors.red) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
        )
    }
}

/** One saved picture: alignment, size, order and removal. [onChange] gets the align / size value, "up", "down" or "remove". */
@Composable
private fun GuidanceImageRow(img: JSONObject, onChange: (String) -> Unit) {
    @Composable
    fun Choice(label: String, value: String, selected: Boolean) {
        Text(
            label,
            color = if (selected) StaffColors.greenDark else StaffColors.mute,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            fontSize = 13.sp,
            modifier = Modifier.clickable { onChange(value) }.padding(6.dp),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .padding(10.dp),
    ) {
        Text(markerTok(img.optString("id")), color = StaffColors.ink, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            listOf("left", "center", "right", "full").forEach { Choice(it, it, img.optString("align") == it) }
            Choice("↑", "up", false)
            Choice("↓", "down", false)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            listOf("SMALL", "MEDIUM", "LARGE").forEach { Choice(it, it, img.optString("size") == it) }
            Text(
                "Remove",
                color = StaffColors.red,
                fontSize = 13.sp,
                modifier = Modifier.clickable { onChange("remove") }.padding(6.dp),
            )
        }
    }
}

/** A body as patients see it: text paragraphs, with each marker paragraph drawn as its picture. */
@Composable
private fun GuidancePreviewBody(title: String, body: String, images: JSONArray, pending: List<PendingPic>) {
    val context = LocalContext.current
    if (title.isNotBlank()) Text(title, color = StaffColors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
    val markerRe = Regex("""\{\{img:([^}]+)\}\}""")
    for (para in body.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }) {
        val id = markerRe.matchEntire(para)?.groupValues?.get(1)
        if (id == null) {
            Text(para, color = StaffColors.ink, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            continue
        }
        val pic = pending.firstOrNull { it.tempId == id }
        val img = (0 until images.length()).map { images.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
        val url = img?.optString("url")
        val align = pic?.align ?: img?.optString("align") ?: "full"
        val size = pic?.size ?: img?.optString("size") ?: "MEDIUM"
        val bitmap by produceState<Bitmap?>(null, pic?.uri, url) { value = loadPreviewBitmap(pic?.uri, context, url) }
        val width = when {
            align == "full" -> 1f
            size == "SMALL" -> 0.4f
            size == "LARGE" -> 0.9f
            else -> 0.65f
        }
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            contentAlignment = when (align) {
                "left" -> AbsoluteAlignment.CenterLeft
                "right" -> AbsoluteAlignment.CenterRight
                else -> Alignment.Center
            },
        ) {
            val bmp = bitmap
            if (bmp == null) {
                Text(markerTok(id), color = StaffColors.mute, fontSize = 12.sp)
            } else {
                Image(
                    bmp.asImageBitmap(),
                    contentDescription = "picture $id",
                    modifier = Modifier.fillMaxWidth(width),
                )
            }
        }
    }
}
