/*
 * Builds the statement screen, where the user picks a scope (property or meter), a date range and
 * a subject, and asks StatementsViewModel to generate a statement. The result is shown as a
 * summary card with PDF and CSV exports. All input state lives in remembered variables inside
 * StatementsScreen, and the view model's ui flow supplies loading, refresh, error, result and
 * property-picker data. Editing the scope, either date or the meter number calls vm.clear();
 * picking a property does not. Two bottom sheets are driven by flags: menuOpen opens PropertySheet
 * and a non-null exportSheet opens ExportSheet, and each closes by resetting its flag.
 */
package com.dorronex.water.ui.statements

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.R
import com.dorronex.water.data.api.IdName
import com.dorronex.water.data.api.StatementResponse
import com.dorronex.water.ui.components.KeyValueRow
import com.dorronex.water.ui.components.DorronexButton
import com.dorronex.water.ui.components.DorronexSecondaryButton
import com.dorronex.water.ui.components.DorronexTextField
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.ScreenTitle
import com.dorronex.water.ui.components.WaterCard
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.buildStatementPdf
import com.dorronex.water.ui.util.downloadStatementCsv
import com.dorronex.water.ui.util.downloadStatementFile
import com.dorronex.water.ui.util.money
import com.dorronex.water.ui.util.shareFile
import com.dorronex.water.ui.util.shareStatementCsv
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every date calculation here uses this fixed zone, not the device default, so a day boundary
 * falls at the same instant on every device.
 */
private val EAT: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")

/**
 * Builds a new formatter on each call, so none is shared. Locale.US keeps the digits ASCII. The
 * zone decides the day: 79200000 ms is 22:00 UTC on 1970-01-01, which is 01:00 on 1970-01-02 in
 * this zone, so the result is "1970-01-02".
 */
internal fun ymd(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = EAT }.format(Date(ms))

/**
 * Gives the default range start: midnight in EAT on the first day of the current month, as epoch
 * milliseconds.
 */
private fun startOfMonth(): Long {
    val c = Calendar.getInstance(EAT)
    c.set(Calendar.DAY_OF_MONTH, 1)
    // Each time field must be zeroed, or the current hour, minute and second would remain from
    // getInstance and the start would fall mid-day.
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

/**
 * Statements — generate a statement for a property or a single meter over a date range, then
 * download or share it, as a PDF or a CSV spreadsheet.
 * [initialScope] prefills the scope when a caller opens a specific one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatementsScreen(
    initialScope: String = "",
    initialMeter: String = "",
    initialPid: String = "",
    initialPname: String = "",
    vm: StatementsViewModel = hiltViewModel(),
) {
    // Collecting as state recomposes the screen on each new ui value from the view model.
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    // The initial* parameters are read only on first composition; remember has no keys, so later
    // changes to those arguments do not reset these fields.
    var meterNumber by remember { mutableStateOf(initialMeter) }
    var fromMs by remember { mutableStateOf(startOfMonth()) }
    var toMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // A blank initialScope falls back to the property scope.
    var scope by remember { mutableStateOf(initialScope.ifBlank { "property" }) }
    var propId by remember { mutableStateOf(initialPid) }
    var propName by remember { mutableStateOf(initialPname) }
    var menuOpen by remember { mutableStateOf(false) }
    var exportSheet by remember { mutableStateOf<String?>(null) }  // "pdf" | "csv" while the export sheet is open

    // Opens the platform date dialog on the EAT calendar date of initial. The chosen day is passed
    // back as 00:00:00.000 EAT of that day.
    fun pickDate(context: Context, initial: Long, onPicked: (Long) -> Unit) {
        val cal = Calendar.getInstance(EAT).apply { timeInMillis = initial }
        // Themed with the app's date picker style.
        DatePickerDialog(
            context,
            R.style.Theme_DorronexWater_DatePicker,
            { _, y, m, d ->
                val out = Calendar.getInstance(EAT).apply { set(y, m, d, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
                // Calendar months are zero-based both in the dialog callback and in set, so m
                // passes through unchanged. Because the result is that day's midnight, ymd formats
                // it back to the same day the user tapped.
                onPicked(out.timeInMillis)
            },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    // Generate immediately when opened with a prefilled meter or property.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, and only when the scope is exactly "meter"
        // or "property" with a non-blank id for it. It uses the default range, from startOfMonth
        // to now.
        if (initialScope == "meter" && initialMeter.isNotBlank()) vm.generate("meter", initialMeter, ymd(fromMs), ymd(toMs))
        else if (initialScope == "property" && initialPid.isNotBlank()) vm.generate("property", initialPid, ymd(fromMs), ymd(toMs))
    }

    // Stacks the title above the refreshable list. weight(1f) gives the list all remaining height.
    Column(Modifier.fillMaxSize()) {
    ScreenTitle("Statements", "Generate a statement for a property or a single meter.", modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs))
    // The pull gesture calls vm.refresh(), and the spinner follows ui.refreshing.
    PullToRefreshBox(
        isRefreshing = ui.refreshing,
        onRefresh = { vm.refresh() },
        modifier = Modifier.weight(1f).fillMaxWidth(),
    ) {
    // Rows in order: scope, date range, meter or property input, Generate, then an optional error
    // and result.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        item {
            Text("Scope", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Switching scope keeps both meterNumber and propId, so switching back restores
                // the earlier input.
                ScopeChip("Property", scope == "property", Modifier.weight(1f, false)) { scope = "property"; vm.clear() }
                ScopeChip("Meter", scope == "meter", Modifier.weight(1f, false)) { scope = "meter"; vm.clear() }
            }
        }
        item {
            FieldLabel("Date range")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each chip seeds the picker with its current value. The new date is stored and
                // the result cleared, but nothing is generated until Generate is tapped.
                DateChip("From ${ymd(fromMs)}", Modifier.weight(1f, false)) { pickDate(context, fromMs) { fromMs = it; vm.clear() } }
                Spacer(Modifier.padding(Spacing.xs))
                DateChip("To ${ymd(toMs)}", Modifier.weight(1f, false)) { pickDate(context, toMs) { toMs = it; vm.clear() } }
            }
        }
        // Only the input for the current scope is shown. The other input stays in state and is not
        // sent.
        if (scope == "meter") {
            item { DorronexTextField(meterNumber, { meterNumber = it; vm.clear() }, "Meter number") }
        } else {
            item {
                FieldLabel("Property")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        propName.ifBlank { "Select a property" },
                        modifier = Modifier.weight(1f, false), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
                    )
                    // The button label shows whether a property is already chosen. Tapping it only
                    // opens the sheet.
                    DorronexSecondaryButton(if (propId.isBlank()) "Select" else "Change", onClick = { menuOpen = true }, modifier = Modifier.weight(1f, false))
                }
            }
        }
        // Enabled only when the id for the current scope is non-blank. Both dates are sent as ymd
        // strings, and the meter number is sent exactly as typed.
        item {
            DorronexButton(
                "Generate",
                enabled = if (scope == "meter") meterNumber.isNotBlank() else propId.isNotBlank(),
                loading = ui.loading,
                onClick = {
                    if (scope == "meter") vm.generate("meter", meterNumber, ymd(fromMs), ymd(toMs))
                    else vm.generate("property", propId, ymd(fromMs), ymd(toMs))
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The banner's retry calls vm.load(), not generate.
        ui.error?.let { item { ErrorBanner(it) { vm.load() } } }

        // The card's two buttons only record which export was chosen; ExportSheet below reacts to
        // that.
        ui.result?.let { r ->
            item { StatementSummaryCard(r, onPdf = { exportSheet = "pdf" }, onCsv = { exportSheet = "csv" }) }
        }
    }
    }
    }

    // The spinner shows only while pickers are loading and no picker data exists yet, so a reload
    // with data present still shows the list. onPick sets both id and name and closes the sheet.
    if (menuOpen) {
        PropertySheet(
            properties = ui.pickers?.properties ?: emptyList(),
            loading = ui.loadingPickers && ui.pickers == null,
            error = ui.pickersError,
            onRetry = { vm.loadPickers() },
            selectedId = propId,
            onPick = { propId = it.id; propName = it.name; menuOpen = false },
            onDismiss = { menuOpen = false },
        )
    }
    // Copying into a local val gives the lambdas below a stable non-null value, because the
    // delegated ui property cannot be smart-cast.
    val exportResult = ui.result
    // Both conditions are required. If ui.result becomes null while exportSheet is set, the sheet
    // leaves composition but exportSheet keeps its value.
    if (exportSheet != null && exportResult != null) {
        // "pdf" takes the PDF path; the other value set here, "csv", takes the CSV path labelled
        // Excel. The flag is reset before the file work, and the PDF is rebuilt inside each click
        // handler rather than cached.
        val pdf = exportSheet == "pdf"
        ExportSheet(
            kind = if (pdf) "PDF" else "Excel",
            onDownload = {
                exportSheet = null
                if (pdf) downloadStatementFile(context, buildStatementPdf(context, exportResult), "application/pdf") else downloadStatementCsv(context, exportResult)
            },
            onShare = {
                exportSheet = null
                if (pdf) shareFile(context, buildStatementPdf(context, exportResult), "application/pdf", "Share statement") else shareStatementCsv(context, exportResult)
            },
            onDismiss = { exportSheet = null },
        )
    }
}

/** A property-picker bottom sheet: tap a property to use it for the statement. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PropertySheet(
    properties: List<IdName>,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    selectedId: String?,
    onPick: (IdName) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White, tonalElevation = 0.dp) {
        Column(Modifier.fillMaxWidth().padding(bottom = Spacing.xl)) {
            Text("Choose a property", modifier = Modifier.padding(start = Spacing.md, end = Spacing.md, bottom = Spacing.xs), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // A status row appears only while the list is empty. Loading wins over error, and "No
            // properties yet." shows only when neither applies. Once items exist, none of these
            // rows show.
            when {
                properties.isEmpty() && loading -> {
                    Row(modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("  Loading properties…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                properties.isEmpty() && error != null -> {
                    Column(modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        Text("Couldn't load your properties. $error", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        DorronexSecondaryButton("Try again", onRetry)
                    }
                }
                properties.isEmpty() -> Text("No properties yet.", modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            LazyColumn {
                // Items are keyed by id; LazyColumn requires keys to be unique, so duplicate ids
                // in properties would fail at runtime.
                items(properties, key = { it.id }) { p ->
                    ListItem(
                        headlineContent = { Text(p.name, fontWeight = FontWeight.SemiBold) },
                        supportingContent = p.location?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
                        trailingContent = {
                            when {
                                // The selected marker wins over pending. Status is compared
                                // ignoring case, so "PENDING" also matches. A null or blank
                                // location leaves supportingContent null.
                                p.id == selectedId -> StatusDot(true, "Selected")
                                p.status.equals("pending", true) -> Text("Pending", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                            }
                        },
                        modifier = Modifier.clickable { onPick(p) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
                }
            }
        }
    }
}

/** Asks how to export — Download (save a file) or Share (open the share sheet) — for PDF or Excel. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExportSheet(kind: String, onDownload: () -> Unit, onShare: () -> Unit, onDismiss: () -> Unit) {
    // Offers one Download row and one Share row. The caller's callbacks close the sheet
    // themselves, so this composable holds no open/closed state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White, tonalElevation = 0.dp) {
        Column(Modifier.fillMaxWidth().padding(start = Spacing.md, end = Spacing.md, bottom = Spacing.xl)) {
            Text("Statement as $kind", modifier = Modifier.padding(bottom = Spacing.xs), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            ListItem(headlineContent = { Text("Download $kind", fontWeight = FontWeight.SemiBold) }, supportingContent = { Text("Save it to your phone's Downloads / Files") }, leadingContent = { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }, modifier = Modifier.clickable(onClick = onDownload), colors = ListItemDefaults.colors(containerColor = Color.Transparent))
            ListItem(headlineContent = { Text("Share $kind…", fontWeight = FontWeight.SemiBold) }, supportingContent = { Text("Open the share sheet") }, leadingContent = { Icon(Icons.Filled.Share, contentDescription = null) }, modifier = Modifier.clickable(onClick = onShare), colors = ListItemDefaults.colors(containerColor = Color.Transparent))
        }
    }
}

/** Selected chip = primary button; unselected = secondary button. */
@Composable
internal fun ScopeChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The selected option is drawn as the primary button and the other as the secondary one, so
    // the pair reads like a toggle.
    if (selected) DorronexButton(label, onClick, modifier) else DorronexSecondaryButton(label, onClick, modifier)
}

/**
 * Shows the statement's subject, period and totals, plus PDF and Excel buttons that only call back
 * to the caller.
 */
@Composable
private fun StatementSummaryCard(r: StatementResponse, onPdf: () -> Unit, onCsv: () -> Unit) {
    WaterCard {
        Column(Modifier.fillMaxWidth().padding(Spacing.md)) {
            // A blank subject name falls back to the "Statement" title.
            Text(r.subject.name.ifBlank { "Statement" }, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text("${r.from} to ${r.to}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(Modifier.padding(vertical = Spacing.xs), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
            KeyValueRow("Gross collected", money(r.summary.gross))
            KeyValueRow("Facilitation fee", money(r.summary.facilitationFee))
            // The transaction-fee row appears only when the fee is above zero. Every other row
            // shows even when its value is zero.
            if (r.summary.transactionFees > 0) KeyValueRow("Transaction fees", money(r.summary.transactionFees))
            KeyValueRow("Net earned", money(r.summary.netEarned))
            KeyValueRow("Paid out", money(r.summary.paidOut))
            KeyValueRow("Held for payout", money(r.summary.held))
            // Always shows two decimals with a dot separator, e.g. 3.5 becomes "3.50 m³".
            KeyValueRow("Units", String.format(Locale.US, "%.2f m³", r.summary.units))
            KeyValueRow("Payments", r.summary.txCount.toString())
            Spacer(Modifier.padding(Spacing.xxs))
            // PDF is the primary export; CSV is the secondary Excel export.
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                DorronexButton("PDF", onClick = onPdf, modifier = Modifier.weight(1f)) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
                DorronexSecondaryButton("Excel", onClick = onCsv, modifier = Modifier.weight(1f)) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
            }
        }
    }
}

/** A small caption above a group of inputs. */
@Composable
private fun FieldLabel(text: String) {
    // Uses the same colour and style as the "Scope" caption so all section headers match.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
}

/** A tappable chip showing a picked date; tapping opens the date picker. */
@Composable
private fun DateChip(text: String, modifier: Modifier, onClick: () -> Unit) {
    // The leading icon is decorative, so it has no content description and the label text carries
    // the meaning.
    AssistChip(
        onClick = onClick,
        label = { Text(text) },
        modifier = modifier,
        leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null, modifier = Modifier.size(18.dp)) },
    )
}

/** A coloured dot (primary when [on], outline otherwise) followed by [label]. */
@Composable
private fun StatusDot(on: Boolean, label: String) {
    // On this screen it is only called with on = true, for the selected property.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // The 8 dp circle takes the primary colour when on and the outline colour otherwise.
        Box(Modifier.size(8.dp).background(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape))
        Text(label, color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }
}
