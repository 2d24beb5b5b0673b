/*
 * Picks drafts still awaiting submission and decides whether publishing may leave its current
 * step.
 */
package com.bravovo.cloud

/**
 * Deduplication runs first and keeps the earliest draft for each submissionUid, so if that draft
 * is submitted, later unsubmitted copies with the same uid are dropped too.
 */
fun unsubmittedDrafts(drafts: List<PresetAuthoringDraft>): List<PresetAuthoringDraft> =
    drafts.distinctBy(PresetAuthoringDraft::submissionUid)
        .filter { it.submittedVersionUid == null }

/**
 * Step 0 always advances, step 1 needs a cover and at least one reference, and any other step
 * returns false.
 */
fun canAdvancePublishing(step: Int, draft: PresetAuthoringDraft): Boolean =
    step == 0 || (step == 1 && draft.coverUri != null && draft.referenceUris.isNotEmpty())
