/*
 * Turns a preset authoring draft into a URL-safe, unpadded Base64 string of DataOutputStream
 * fields, and parses such strings back. encode always writes the newest layout, led by its format
 * number. decode reads that number first and fills in defaults for fields that older layouts lack.
 * The stream holds no field names, so encode and decode must read and write fields in exactly the
 * same order. Any malformed input makes decode return null instead of throwing.
 */
package com.bravovo.cloud

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.UUID

object PresetDraftCodec {
    /**
     * This is the newest layout number. encode writes it, and decode accepts 1 through this value,
     * so a new field needs a higher number and a matching format guard in decode.
     */
    private const val FORMAT = 7
    /**
     * decode rejects any list or map count outside 0 to this value, so a corrupt count cannot ask
     * buildList or buildMap for a huge capacity.
     */
    private const val MAX_COLLECTION = 128

    /**
     * writeUTF throws for any string whose modified UTF-8 form is over 65535 bytes, and nothing
     * here catches that error.
     */
    fun encode(draft: PresetAuthoringDraft): String {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(FORMAT)
            stream.writeUTF(draft.submissionUid)
            stream.writeNullable(draft.sourcePresetUid)
            stream.writeNullable(draft.sourceVersionUid)
            stream.writeInt(draft.targetDevices.size)
            draft.targetDevices.forEach { target ->
                stream.writeUTF(target.deviceUid)
                stream.writeUTF(target.displayName)
            }
            stream.writeNullable(draft.coverUri)
            stream.writeStrings(draft.referenceUris)
            stream.writeNullable(draft.presetUid)
            stream.writeNullable(draft.submittedVersionUid)
            // An optional int is stored as a presence flag and then the value. It matches the
            // short-circuit readBoolean check in decode.
            stream.writeBoolean(draft.submittedVersionNumber != null)
            draft.submittedVersionNumber?.let { stream.writeInt(it) }

            with(draft.parsed) {
                stream.writeInt(schemaVersion)
                stream.writeUTF(sourceFilename)
                stream.writeNullable(workspaceType)
                stream.writeNullable(declaredDevice)
                stream.writeNullable(createdAtMs)
                stream.writeUTF(displayName)
                stream.writeInt(presetVersion)
                stream.writeBoolean(activePresent)
                stream.writeBoolean(timePresent)
                stream.writeMap(rawParameters)
                stream.writeStrings(unknownEntries)
                stream.writeStrings(warnings)
            }

            stream.writeUTF(draft.name)
            stream.writeUTF(draft.summary)
            stream.writeUTF(draft.description)
            stream.writeUTF(draft.shootingAdvice)
            stream.writeUTF(draft.scene)
            stream.writeStrings(draft.sceneUids)
            stream.writeStrings(draft.scenes)
        }
        // The URL-safe alphabet has no '=' padding, and the matching getUrlDecoder in decode
        // accepts unpadded input.
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(output.toByteArray())
    }

    // Fields added in later formats are read only when the encoded format includes them.
    fun decode(encoded: String): PresetAuthoringDraft? = runCatching {
        // Invalid Base64 throws, and runCatching turns that into a null result.
        val bytes = Base64.getUrlDecoder().decode(encoded)
        DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val format = stream.readInt()
            require(format in 1..FORMAT)
            // Format 1 stored no id, so each decode of a format 1 string makes a new random UUID.
            // Decoding the same string twice gives different ids.
            val submissionUid = if (format >= 2) stream.readUTF() else UUID.randomUUID().toString()
            val sourcePresetUid = if (format >= 3) stream.readNullable() else null
            val sourceVersionUid = if (format >= 3) stream.readNullable() else null
            // Formats 4 and 5 stored one optional device. It becomes a one-item list, or an empty
            // list when its uid was absent. A missing display name becomes an empty string.
            val targets = if (format >= 6) {
                val count = stream.readBoundedCount()
                buildList(count) { repeat(count) { add(PublishingTarget(stream.readUTF(), stream.readUTF())) } }
            } else {
                val deviceUid = if (format >= 4) stream.readNullable() else null
                val displayName = if (format >= 4) stream.readNullable() else null
                deviceUid?.let { listOf(PublishingTarget(it, displayName.orEmpty())) }.orEmpty()
            }
            val coverUri = if (format >= 5) stream.readNullable() else null
            val referenceUris = if (format >= 5) stream.readStrings() else emptyList()
            val presetUid = if (format >= 2) stream.readNullable() else null
            val submittedVersionUid = if (format >= 2) stream.readNullable() else null
            val submittedVersionNumber =
                if (format >= 2 && stream.readBoolean()) stream.readInt() else null
            // A stored id that is not a UUID string rejects the whole draft.
            require(runCatching { UUID.fromString(submissionUid) }.isSuccess)
            // Named arguments are evaluated in the order they are written, so these reads follow
            // the order of encode's with block.
            val parsed = ParsedPresetDraft(
                schemaVersion = stream.readInt(),
                sourceFilename = stream.readUTF(),
                workspaceType = stream.readNullable(),
                declaredDevice = stream.readNullable(),
                createdAtMs = stream.readNullable(),
                displayName = stream.readUTF(),
                presetVersion = stream.readInt(),
                activePresent = stream.readBoolean(),
                timePresent = stream.readBoolean(),
                rawParameters = stream.readMap(),
                unknownEntries = stream.readStrings(),
                warnings = stream.readStrings(),
            )
            val name = stream.readUTF()
            val summary = stream.readUTF()
            val description = stream.readUTF()
            val shootingAdvice = stream.readUTF()
            val scene = stream.readUTF()
            val sceneUids = if (format >= 7) stream.readStrings() else emptyList()
            // Before format 7, only the single scene existed. It becomes a one-item scenes list
            // when not blank, and an empty list otherwise.
            val scenes = if (format >= 7) stream.readStrings() else listOfNotNull(
                scene.takeIf { it.isNotBlank() },
            )
            // A blank scene falls back to the first scenes entry. For example, scene "" with
            // scenes ["Night"] decodes as "Night".
            val draft = PresetAuthoringDraft(
                parsed = parsed,
                submissionUid = submissionUid,
                sourcePresetUid = sourcePresetUid,
                sourceVersionUid = sourceVersionUid,
                targetDevices = targets,
                coverUri = coverUri,
                referenceUris = referenceUris,
                presetUid = presetUid,
                submittedVersionUid = submittedVersionUid,
                submittedVersionNumber = submittedVersionNumber,
                name = name,
                summary = summary,
                description = description,
                shootingAdvice = shootingAdvice,
                scene = scene.ifBlank { scenes.firstOrNull().orEmpty() },
                sceneUids = sceneUids,
                scenes = scenes,
            )
            // Trailing bytes after a complete draft make decode return null.
            require(stream.available() == 0)
            draft
        }
    }.getOrNull()

    /**
     * The presence flag comes first, so readNullable knows whether a string follows.
     */
    private fun DataOutputStream.writeNullable(value: String?) {
        writeBoolean(value != null)
        value?.let(::writeUTF)
    }

    private fun DataInputStream.readNullable(): String? =
        if (readBoolean()) readUTF() else null

    private fun DataOutputStream.writeMap(values: Map<String, String>) {
        writeInt(values.size)
        values.forEach { (key, value) ->
            writeUTF(key)
            writeUTF(value)
        }
    }

    /**
     * A duplicate key in the stream keeps its last value, so the map can end up smaller than
     * count.
     */
    private fun DataInputStream.readMap(): Map<String, String> {
        val count = readBoundedCount()
        return buildMap(count) {
            repeat(count) { put(readUTF(), readUTF()) }
        }
    }

    private fun DataOutputStream.writeStrings(values: List<String>) {
        writeInt(values.size)
        values.forEach(::writeUTF)
    }

    /**
     * The count is checked before any element is read, so a bad count fails before allocation.
     */
    private fun DataInputStream.readStrings(): List<String> {
        val count = readBoundedCount()
        return buildList(count) {
            repeat(count) { add(readUTF()) }
        }
    }

    private fun DataInputStream.readBoundedCount(): Int {
        val count = readInt()
        require(count in 0..MAX_COLLECTION)
        return count
    }
}
