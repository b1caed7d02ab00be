/*
 * Lists chemical areas in a RecyclerView, narrows them by a typed query and highlights the matched
 * words. set stores the full list and shows it. The Filter builds a narrowed list from that full
 * list, and publishResults passes it to update, which refills the shown list. Each bind splits the
 * query kept by publishResults again to bold and tint every match. A card tap records its position
 * and reports it to the listener.
 */
package ua.brilelia.core.chemical

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import unnamed.ViewIds

class ChemicalAreaAdapter(private val listener: (Int) -> Unit) :
    RecyclerView.Adapter<ChemicalAreaAdapter.ViewHolder>(), Filterable {

    /**
     * Holds the last published query, and null means plain street text. It is reset when a new
     * filtering run starts, so binds during that run show no highlights.
     */
    private var filteredText: String? = null
    /**
     * Holds the tapped card's position in the filtered list, not in the full one.
     */
    var selectedItem: Int? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Per the Filter contract this runs off the main thread, and publishResults applies
             * its result on the main thread.
             */
            public override fun performFiltering(charSequence: CharSequence): FilterResults {
                filteredText = null
                val string = charSequence.toString()
                // Keeps only the areas whose streets contain every query word
                val filterList: MutableList<ChemicalArea> = if (string.isNotEmpty()) {
                    // For the query "main 5" the words are main and 5, so "5 Main St" is kept and
                    // "Main St" is not. Empty pieces left by doubled separators match every area,
                    // since any string contains the empty one.
                    val queries = string.split(" ", "  ", ",", ".", ignoreCase = true)
                    allEntities.filter { chemicalArea ->
                        queries.all { query ->
                            chemicalArea.streets.contains(query, ignoreCase = true)
                        }
                    }.toMutableList()
                } else {
                    // An empty query yields the full list itself; update copies it into entities,
                    // so the two lists stay separate.
                    allEntities
                }

                val filterResults = FilterResults()
                filterResults.values = filterList

                return filterResults
            }

            public override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                filteredText = charSequence.toString()
                update(filterResults.values as MutableList<ChemicalArea>)
            }
        }
    }

    override fun getItemCount(): Int {
        return entities.size
    }

    var allEntities: MutableList<ChemicalArea> = mutableListOf()
    /**
     * Holds the rows on screen. It must stay a different list from allEntities, because update
     * clears it before copying the new items in.
     */
    var entities: MutableList<ChemicalArea> = mutableListOf()

    fun set(items: MutableList<ChemicalArea>) {
        // Keeping a copy means later changes to the caller's list do not alter what filters
        // search.
        allEntities = items.toMutableList()
        update(items)
    }

    fun update(items: MutableList<ChemicalArea>) {
        entities.clear()
        entities.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(entities[position])
    }

    override fun onCreateViewHolder(root: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(root.context)
        val view = layoutInflater.inflate(R.layout.item_chemical_area, root, false)

        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<View>(ViewIds.cardView).setOnClickListener {
                // No position is seen when the item was removed or layout is pending; the click is
                // ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                selectedItem = adapterPosition
                listener.invoke(adapterPosition)
            }
        }

        private fun makeAllBold(ssb: SpannableStringBuilder, text: String, color: Int) {
            Log.d("SpannableStringBuilder", text)
            var startIndex = 0

            // The empty-text guard matters: indexOf of an empty string matches at startIndex
            // without advancing, so the loop would never end.
            if (ssb.contains(text, true) && text.isNotEmpty()) {
                while (ssb.indexOf(text, startIndex, true) != -1) {
                    val first = ssb.indexOf(text, startIndex, true)
                    ssb.setSpan(
                        StyleSpan(Typeface.BOLD),
                        first,
                        first + text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ssb.setSpan(
                        ForegroundColorSpan(color),
                        first,
                        first + text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Resuming after each match gives non-overlapping hits; for example, ma in
                    // "Main, Mala" gets spans at 0–2 and 6–8.
                    startIndex = first + text.length
                }
            }
        }

        fun bind(item: ChemicalArea) {
            Log.d("Filter", filteredText ?: "-")
            if (filteredText != null) {
                val result = SpannableStringBuilder(item.streets)

                val queries = filteredText?.split(
                    " ",
                    "  ",
                    ",",
                    ".",
                    ignoreCase = true
                ) ?: emptyList()
                // Empty pieces are dropped, and each remaining word is bolded and tinted in the
                // primary color wherever it occurs.
                queries.filter { it.isNotEmpty() }
                    .forEach { makeAllBold(result, it, ContextCompat.getColor(itemView.context, R.color.primary)) }

                itemView.findViewById<TextView>(ViewIds.areaText).text = result
            } else {
                itemView.findViewById<TextView>(ViewIds.areaText).text = item.streets
            }
        }
    }
}
