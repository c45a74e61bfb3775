/*
 * Binds each FleetBox in a ListAdapter to one card: identity, photo thumbnail, state chip, problem
 * headline or alert rows, battery and vitals, telemetry age and last command. DIFF matches rows by
 * id and decides rebinding with equals. Holder keeps only the inflated binding, so
 * onBindViewHolder rewrites every view and listener it touches on each call. Recycled cards
 * therefore carry nothing over: visibilities are reset, alert rows removed and click lambdas
 * replaced with ones that capture the current item.
 */
package com.elsavik.link.fleet.ui

import android.graphics.Color
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.elsavik.link.R
import com.elsavik.link.databinding.ItemFleetAlertBinding
import com.elsavik.link.databinding.ItemFleetBoxBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.Labels
import com.elsavik.link.stats.ServiceLevel
import java.util.Locale

/**
 * Each callback receives the bound item: btnOnSite calls onSettings, identity calls onOpen,
 * btnBoxControl calls onControl, photoFrame calls onPhotos, headlineRow calls onAlerts, and the
 * overflow menu calls onUnfollow.
 */
class FleetAdapter(
    private val onSettings: (FleetBox) -> Unit,
    private val onOpen: (FleetBox) -> Unit,
    private val onControl: (FleetBox) -> Unit,
    private val onPhotos: (FleetBox) -> Unit,
    private val onUnfollow: (FleetBox) -> Unit,
    private val onAlerts: (FleetBox) -> Unit,
) : ListAdapter<FleetBox, FleetAdapter.Holder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemFleetBoxBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = getItem(position)
        val ctx = h.b.root.context

        h.b.tvTNumber.text = item.tNumber
        h.b.tvProject.text = item.projectLabel ?: ""
        // Chantier : le site, à défaut le nom du projet.
        h.b.tvSite.text = item.siteName?.let { ctx.getString(R.string.card_site, it) }
            ?: item.projectName?.let { ctx.getString(R.string.card_site, it) }
            ?: ctx.getString(R.string.card_site_none)
        h.b.thumb.load(item.lastPhoto?.thumbUrl) {
            crossfade(true)
            placeholder(R.drawable.bg_thumb)
            error(R.drawable.ic_broken_image)
        }
        // Date de la dernière photo.
        h.b.tvPhotoDate.text =
            item.lastPhoto?.let { Ago.dateTimeFr(it.takenAt) }
                ?: ctx.getString(R.string.fleet_no_photo)
        h.b.tvLastPhoto.text = item.lastPhoto?.let {
            ctx.getString(R.string.card_last_photo, Ago.fr(ctx, it.takenAt))
        } ?: ctx.getString(R.string.card_last_photo_none)
        h.b.tvFirmware.text = item.firmware?.let { "fw $it" } ?: ""

        // ── État : verdict de service si présent, sinon état local ──
        val svc = item.service
        h.b.tvState.text = if (svc != null) {
            "${ServiceLevel.missionLabel(svc.mission)} · ${ServiceLevel.levelLabel(svc.level)}"
        } else {
            Labels.state(ctx, item.stateEnum)
        }

        // Criticality wins over the service verdict. For example, criticality 3 with a service
        // verdict gives warning, not ok. A verdict of any level gives ok only when criticality is
        // below 3. The local state colour applies only when there is no verdict.
        val stateColor = when {
            item.criticality >= 4 -> R.color.state_error
            item.criticality == 3 -> R.color.state_warning
            svc != null -> R.color.state_ok
            else -> Labels.stateColor(item.stateEnum)
        }.let { ContextCompat.getColor(ctx, it) }
        // mutate() gives this card its own drawable state, so tinting one dot does not recolour
        // the dots of other cards.
        val dot = DrawableCompat.wrap(ContextCompat.getDrawable(ctx, R.drawable.bg_state_dot)!!.mutate())
        DrawableCompat.setTint(dot, stateColor)
        h.b.stateDot.background = dot
        h.b.tvState.setTextColor(stateColor)
        // Keeps the RGB of the state colour and replaces its alpha with 0x2E, so 0xFFRRGGBB
        // becomes 0x2ERRGGBB, a faint tint of the same hue behind the chip.
        h.b.stateChip.backgroundTintList = ColorStateList.valueOf(stateColor and 0x00FFFFFF or 0x2E000000)
        h.b.tvStateSince.text = ""

        // Recycled holders may still hold rows and a visible headline from a previous item. Both
        // are cleared first, and the headline is shown again only in the first branch, when there
        // are reasons.
        h.b.alerts.removeAllViews()
        val health = item.health
        h.b.headlineRow.visibility = View.GONE
        // Only one branch runs. A verdict with no reasons shows nothing here. With telemetry but
        // no verdict, open alerts are not listed at all.
        when {
            // 1) le service est parlé dans la voix de la mission et ne se répète pas sous forme de puces.
            svc != null -> if (svc.reasons.isNotEmpty()) {
                // Number of reasons beyond the first. With 3 reasons, the first is shown with a
                // capital letter, followed by " · " and the plural string with 2.
                val more = svc.reasons.size - 1
                h.b.tvHeadline.text = svc.reasons.first().replaceFirstChar { it.uppercase() } +
                    when {
                        more == 1 -> " · " + ctx.getString(R.string.card_more_alerts, 1)
                        more > 1 -> " · " + ctx.getString(R.string.card_more_alerts_plural, more)
                        else -> ""
                    }
                h.b.headlineIcon.setColorFilter(ContextCompat.getColor(ctx,
                    if (svc.level == ServiceLevel.Level.RED) R.color.state_error else R.color.state_warning))
                h.b.headlineRow.visibility = View.VISIBLE
            }
            // 2) sans verdict de service ni télémétrie : les alertes ouvertes sont listées ici.
            health == null -> item.alerts.forEach { a ->
                val row = ItemFleetAlertBinding.inflate(LayoutInflater.from(ctx), h.b.alerts, false)
                row.alertTitle.text = Labels.alert(ctx, a.name)
                // Shows the value/max ratio when both are set, else the bare value. A null value
                // is dropped by listOfNotNull, leaving only the raised-at text.
                row.alertDetail.text = listOfNotNull(
                    if (a.value != null && a.valueMax != null)
                        ctx.getString(R.string.alert_ratio, a.value, a.valueMax) else a.value,
                    Ago.text(ctx, a.raisedAt),
                ).joinToString(" · ")
                // An unparseable levelColor is caught by runCatching and falls back to the
                // criticality colour, the same as a missing one.
                val colour = a.levelColor
                    ?.let { c -> runCatching { Color.parseColor(c) }.getOrNull() }
                    ?: ContextCompat.getColor(ctx, if (a.criticality >= 4) R.color.state_error else R.color.state_warning)
                row.alertIcon.setColorFilter(colour)
                h.b.alerts.addView(row.root)
            }
        }

        // ── Fraîcheur + signaux vitaux : SOC, photos, température, fichiers en attente ──
        val vitals = health?.vitals
        // Hidden both when there is no health and when health has no vitals.
        h.b.vitalsRow.visibility = if (vitals != null) View.VISIBLE else View.GONE
        if (vitals != null) {
            val soc = vitals.batterySocPercent
            val volts = vitals.pwbeBatteryVolts
            // SOC is preferred. Volts alone are formatted with Locale.US to two decimals, so 12.6
            // shows as "12.60" with a dot in every locale.
            h.b.tvBattery.text = when {
                soc != null -> ctx.getString(R.string.card_battery, soc)
                volts != null -> ctx.getString(R.string.card_battery_volts_only, "%.2f".format(Locale.US, volts))
                else -> ctx.getString(R.string.sheet_na)
            }
            // The extra volts line appears only beside a SOC value, so volts never show twice.
            h.b.tvBatteryVolts.text = if (soc != null && volts != null)
                ctx.getString(R.string.card_battery_volts, "%.2f".format(Locale.US, volts)) else ""
            // The "+" is added for zero and positive values, while negatives already carry "-".
            // Photos read "4/6" when an expected count exists, else "4". Temperature uses the
            // default locale, unlike the volts. Pending files appear only when above zero.
            h.b.tvVitals.text = listOfNotNull(
                vitals.netMah?.let { "${if (it >= 0) "+" else ""}$it mAh" },
                vitals.photosToday?.let { today ->
                    ctx.getString(R.string.card_photos_line,
                        vitals.photosExpected?.let { "$today/$it" } ?: "$today")
                },
                vitals.temperatureC?.let { "%.0f °C".format(it) },
                vitals.filesPending?.takeIf { it > 0 }?.let { ctx.getString(R.string.card_pending, it) },
            ).joinToString(" · ")
        }
        h.b.tvTelemetry.text = health?.let { ctx.getString(R.string.card_telemetry_age, Ago.fr(ctx, it.observedAt)) }
            ?: ctx.getString(R.string.card_no_telemetry)

        // ── Dernière commande de gestion ──
        val cmd = item.lastCommand
        h.b.commandRow.visibility = if (cmd != null) View.VISIBLE else View.GONE
        if (cmd != null) {
            // A missing status shows as a dash.
            h.b.tvCommand.text = ctx.getString(R.string.fleet_command_line,
                cmd.status?.lowercase() ?: "—", Ago.fr(ctx, cmd.sentAt), cmd.text)
        }

        // Listeners are replaced on every bind so each lambda captures this position's item and
        // not the one a recycled holder showed before.
        h.b.btnOnSite.setOnClickListener { onSettings(item) }
        h.b.btnBoxControl.setOnClickListener { onControl(item) }
        h.b.identity.setOnClickListener { onOpen(item) }
        h.b.headlineRow.setOnClickListener { onAlerts(item) }    // détail des problèmes ouverts
        h.b.photoFrame.setOnClickListener { onPhotos(item) }
        // A new one-entry menu is built on each click. Returning true marks the click as handled.
        h.b.btnMore.setOnClickListener { v ->
            val popup = PopupMenu(ctx, v)
            popup.menu.add(R.string.fleet_unfollow).setOnMenuItemClickListener {
                onUnfollow(item); true
            }
            popup.show()
        }
    }

    class Holder(val b: ItemFleetBoxBinding) : RecyclerView.ViewHolder(b.root)

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<FleetBox>() {
            // The same id means the same row, which is animated as a change rather than a remove
            // and insert. equals then decides whether it is rebound.
            override fun areItemsTheSame(a: FleetBox, b: FleetBox) = a.id == b.id
            override fun areContentsTheSame(a: FleetBox, b: FleetBox) = a == b
        }
    }
}
