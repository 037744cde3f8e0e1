package app.pagespeed

import android.content.ClipDescription
import android.content.Context
import android.location.LocationManager
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Choreographer
import android.view.View
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import annotations.AnnotationDesc
import annotations.AnnotationsModel
import annotations.EmptyAnnotations
import annotations.MergedAnnotations
import attributes.AttributeId
import builtins.BuiltinNames
import builtins.PrimitiveKind
import builtins.ReflectionTypeSource
import builtinutils.BuiltIns
import classmapping.ClassMap
import classmapping.ClassMapper
import com.example.webTest.PageInsightsFragment
import com.example.webTest.api.Audit
import com.example.webTest.api.AuditDetails
import com.example.webTest.api.Categories
import com.example.webTest.api.CruxMetric
import com.example.webTest.api.LighthouseResult
import com.example.webTest.api.LoadingExperience
import com.example.webTest.api.PageSpeedResponse
import com.example.webTest.api.ScoreCategory
import common.HashMixer
import report.ReportSender
import common.SharedStatement
import common.ValueHolder
import descriptors.ClassDesc
import descriptors.ClassifierWithParams
import descriptors.NamedDesc
import descriptors.TypeParam
import descriptorutils.DescriptorNames
import errortypes.ErrorKind
import errortypes.ErrorTypes
import helpers.AttrFactory
import helpers.HtmlText
import audit.AuditType as ReportCategory
import inputcontent.ContentInfoSource
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import javamodel.ArrayTypeModel
import javamodel.ClassModel
import javamodel.ClassifierTypeModel
import javamodel.PrimitiveTypeModel
import javamodel.TypeParameterModel
import javamodel.WildcardTypeModel
import javatypes.JavaTypeModel
import jvmannotations.NullabilityAnnotations
import kotlin.jvm.internal.A_2
import kotlin.jvm.internal.w_2
import layoutsolver.Widget
import layoutsolver.WidgetContainer
import lazyinit.LazyValue
import lazyjava.LazyAnnotations
import lazyjava.ResolverComponents
import lazyjava.TypeParamResolver
import lookup.LookupLocation
import markup.HtmlMarkup
import measuring.Measurement
import names.ClassIdentifier
import names.QualifiedName
import names.SimpleName
import nodes.Counter
import nodes.NodeSource
import presets.PresetsController
import primitives.JvmPrimitive
import ranges.ArgumentRange
import resolve.ResolverContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import scopes.MemberScopeModel
import twilight.TwilightState
import typeattrs.ErasedProjection
import typeattrs.JavaTypeNames
import typeattrs.RawType
import typeattrs.TypeAttrs
import types.KotlinTypeModel
import types.LazyType
import types.SimpleKotlinType
import types.StarProjections
import types.TypeAttributeDefaults
import types.TypeAttributeSet
import types.TypeCtor
import types.TypeFactory
import types.TypeProj
import types.TypeProjImpl
import types.UnwrappedKotlinType
import app.work.MathUtils
import util.ProjectionComputer

/**
 * One class plays several unrelated roles, picked by the constructor and recorded in variant.
 * attributeId, presetsController and curOverlayVisible hold different objects per role, and each
 * method casts them to what its own role needs. Calling a method on an instance built by another
 * constructor therefore fails with ClassCastException.
 */
class PageSpeedCallback : Callback<PageSpeedResponse>, ContentInfoSource {
    companion object {
        @JvmField
        var instance: PageSpeedCallback? = null

        @JvmStatic
        fun formatScore(category: ScoreCategory?): String {
            val score = category?.getScore()
            return if (score != null) MathUtils.round(score * 100).toString() else "N/A"
        }

        @JvmStatic
        fun formatCruxMetric(
            experience: LoadingExperience?,
            label: String,
            key: String
        ): String {
            val metric: CruxMetric? = experience?.getMetrics()?.get(key)
            val percentile = metric?.getPercentile()
            val category = metric?.getCategory()

            val percentileText = percentile?.let { java.lang.Long.valueOf(it.toLong()).toString() } ?: "N/A"
            val categoryText = category ?: "N/A"

            return "$label: $percentileText • $categoryText"
        }

        @JvmStatic
        fun formatAuditValue(auditKey: String, audits: Map<String, Audit>): String {
            val audit = audits[auditKey] ?: return "N/A"

            audit.getDisplayValue()
                ?.takeIf { !it.isBlank() }
                ?.let { return it }

            val numeric = audit.getNumericValue() ?: return "N/A"
            val unit = audit.getNumericUnit() ?: return String.format("%.0f", numeric)

            val s = when (unit) {
                "millisecond" -> String.format("%.2fs", (numeric / 1000.0))
                "second" -> String.format("%.2fs", numeric)
                "byte" -> String.format("%.0f KB", (numeric / 1024.0))
                "element" -> String.format("%.0f elements", numeric)
                "unitless" -> String.format("%.0f", numeric)
                else -> String.format("%.2f %s", numeric, audit.getNumericUnit())
            }
            return s
        }

        /**
         * Tries three sources in order. First the overallSavingsMs/overallSavingsBytes fields are
         * read reflectively from the AuditDetails object. Next the same keys are read when details
         * is a Map. Last comes formatAuditValue. A source is used only if it yields at least one
         * number. e.g. 350 ms and 2048 bytes give "save 350ms • save 2 KiB".
         */
        @JvmStatic
        fun formatSavings(auditKey: String, audits: Map<String, Audit>): String {
            val audit = audits[auditKey] ?: return "N/A"
            val details: AuditDetails? = audit.getDetails()

            try {
                val obj = details
                // There is no class when details is null, so both field lookups stay null and this
                // path adds nothing.
                val cls = if (obj != null) AuditDetails::class.java else null

                val msField = cls?.declaredFields?.firstOrNull { it.name == "overallSavingsMs" }
                val bytesField = cls?.declaredFields?.firstOrNull { it.name == "overallSavingsBytes" }

                msField?.isAccessible = true
                bytesField?.isAccessible = true

                val msValue = msField?.get(obj) as? Number
                val bytesValue = bytesField?.get(obj) as? Number

                val msLong = msValue?.toLong()
                val bytesLong = bytesValue?.toLong()

                val parts = mutableListOf<String>()
                if (msLong != null) parts += "save ${msLong}ms"
                // Integer division truncates. 1500 bytes shows as "save 1 KiB", and anything under
                // 1024 shows as "save 0 KiB".
                if (bytesLong != null) parts += "save ${bytesLong / 1024} KiB"

                if (parts.isNotEmpty()) {
                    return parts.joinToString(" • ")
                }
            } catch (e: Throwable) {
                // A reflection failure is logged, and the Map and display-value fallbacks still
                // run.
                ErrorLogger.log(e)
            }

            val map = details as? Map<*, *>
            if (map != null) {
                val msLong = (map["overallSavingsMs"] as? Number)?.toLong()
                val bytesLong = (map["overallSavingsBytes"] as? Number)?.toLong()

                val parts = mutableListOf<String>()
                if (msLong != null) parts += "save ${msLong}ms"
                if (bytesLong != null) parts += "save ${bytesLong / 1024} KiB"

                if (parts.isNotEmpty()) {
                    return parts.joinToString(" • ")
                }
            }

            return formatAuditValue(auditKey, audits)
        }

        @JvmStatic
        fun formatDiagnosticsScore(audits: Map<String, Audit>): String {
            // Reads the "diagnostics" audit's own score the same way formatScore reads a category.
            val score = audits["diagnostics"]?.getScore()
            return if (score != null) MathUtils.round(score * 100).toString() else "N/A"
        }

        /**
         * Walks the category's auditRefs in order and keeps audits scoring below 1.0. Refs without
         * an id are skipped, as are audits missing from the map or without a score. A score of 0.0
         * is FAIL and any other kept score is WARN. e.g. score 0.5, title "Links", displayValue "3
         * found" gives "WARN • Links: 3 found".
         */
        @JvmStatic
        fun collectIssues(
            audits: Map<String, Audit>,
            category: ScoreCategory?
        ): List<String> {
            val auditRefs = category?.getAuditRefs() ?: emptyList()

            return auditRefs.mapNotNull { it.getId() }
                .mapNotNull { auditId ->
                    val audit = audits[auditId]
                    val score = audit?.getScore() ?: return@mapNotNull null
                    if (score >= 1.0) return@mapNotNull null

                    val title = audit.getTitle() ?: auditId
                    val value = audit.getDisplayValue()

                    val severity = when {
                        score == 0.0 -> "FAIL"
                        score < 1.0 -> "WARN"
                        else -> "OK"
                    }

                    if (!value.isNullOrBlank()) "$severity • $title: $value" else "$severity • $title"
                }
                .take(5)
        }
    }

    // Selects which of the roles below this instance plays.
    @JvmField
    var variant: Int = 0

    @JvmField
    var attributeId: Any? = null

    @JvmField
    var presetsController: Any? = null

    @JvmField
    var curOverlayVisible: Any? = null

    /**
     * The ContentInfoSource accessors read the three fields as ClipDescription, Uri and Uri.
     * requestPermission does nothing and getInputContentInfo always returns null.
     */
    override fun getDescription(): ClipDescription? {
        return presetsController as ClipDescription?
    }

    override fun requestPermission() {}

    override fun getLinkUri(): Uri? {
        return curOverlayVisible as Uri?
    }

    override fun getInputContentInfo(): Any? {
        return null
    }

    override fun getContentUri(): Uri? {
        return attributeId as Uri?
    }

    fun resolveClassifierType(
        javaType: ClassifierTypeModel,
        attrs: TypeAttrs,
        lowerBound: SimpleKotlinType?
    ): SimpleKotlinType? {
        val c = attributeId as ResolverContext
        val attributes: TypeAttributeSet = lowerBound?.getAttributes()
            ?: TypeAttributeDefaults.fromAnnotations(LazyAnnotations(c, javaType, false))
        val classifier = javaType.classifier
            ?: throw UnsupportedOperationException("Type not found: " + javaType.reflectType)
        val usage = attrs.usage
        val flexibility = attrs.flexibility
        val forAnnotationParameter = attrs.forAnnotationParameter
        val constructor: TypeCtor?
        if (classifier is ClassModel) {
            val fqName: QualifiedName = classifier.getFqName()
            var classDescriptor: ClassDesc?
            if (forAnnotationParameter && fqName == JavaTypeNames.JAVA_LANG_CLASS) {
                // Looked up in the reflection scope; a placeholder class is created when it is missing
                val reflectionTypes = (c.components as ResolverComponents).reflectionTypes
                // The class name is the first reflection property name passed through
                // MathUtils.capitalize. This lookup only runs for java.lang.Class inside an
                // annotation parameter.
                val property = ReflectionTypeSource.PROPERTIES[0]
                val name = SimpleName.identifier(MathUtils.capitalize(property.getName()))
                val classifierDescriptor = ((reflectionTypes.scope as LazyValue).getValue() as MemberScopeModel)
                    .findClassifier(name, LookupLocation.FROM_REFLECTION)
                classDescriptor = classifierDescriptor as? ClassDesc
                if (classDescriptor == null) {
                    val classId = ClassIdentifier(BuiltinNames.REFLECT_PACKAGE, name)
                    classDescriptor = reflectionTypes.notFoundClasses.getOrCreate(classId, listOf(1))
                }
            } else {
                classDescriptor = ClassMapper.mapJavaToKotlin(fqName, (c.components as ResolverComponents).module.builtIns)
                if (classDescriptor != null) {
                    // Read-only collection classes are switched to their mutable counterpart
                    // whenever flexibility is 3 or usage is 1. Otherwise two conditions must hold.
                    // The last argument must be a bounded wildcard whose first upper bound is
                    // Object, as reflection reports for List<? super String>. The mutable class's
                    // last parameter must also have a variance other than 0 or 3.
                    if (ClassMap.readOnlyToMutable.containsKey(DescriptorNames.fqNameOf(classDescriptor))) {
                        if (flexibility != 3 && usage != 1) {
                            // A lower-bounded last argument may still call for the mutable collection
                            val wildcard = javaType.getTypeArguments().lastOrNull() as? WildcardTypeModel
                            if (wildcard != null && wildcard.getBound() != null) {
                                if (wildcard.reflectType.upperBounds.firstOrNull() == Any::class.java) {
                                    val mutableName = ClassMap.readOnlyToMutable[DescriptorNames.fqNameOf(classDescriptor)] as QualifiedName?
                                        ?: throw IllegalArgumentException("Given class $classDescriptor is not a read-only collection")
                                    val parameters = BuiltIns.builtInsOf(classDescriptor)
                                        .getClassByName(mutableName)
                                        .getTypeConstructor()
                                        .getParameters()
                                    val lastParameter = parameters.lastOrNull() as TypeParam?
                                    if (lastParameter != null) {
                                        val variance = lastParameter.getVariance()
                                        if (variance != 0 && variance != 3) {
                                            classDescriptor = ClassMapper.toMutable(classDescriptor)
                                        }
                                    }
                                }
                            }
                        } else {
                            classDescriptor = ClassMapper.toMutable(classDescriptor)
                        }
                    }
                }
            }
            // Anything still unresolved falls back to the resolver in resolverHolder. A null from
            // that resolver throws "Type not found".
            if (classDescriptor == null) {
                val resolverHolder: ValueHolder = (c.components as ResolverComponents).resolverHolder
                classDescriptor = (resolverHolder.resolver as A_2).w(classifier)
            }
            constructor = classDescriptor?.getTypeConstructor()
                ?: throw UnsupportedOperationException("Type not found: " + javaType.reflectType)
        } else {
            if (classifier !is TypeParameterModel) {
                throw IllegalStateException("Unknown classifier kind: $classifier")
            }
            // Type parameters go through the TypeParamResolver given at construction. A null
            // result makes the whole method return null below.
            val classifierDescriptor = (presetsController as TypeParamResolver).resolve(classifier)
            constructor = classifierDescriptor?.getTypeConstructor()
        }
        // Null here only comes from an unresolved type parameter. resolveType turns it into an
        // error type.
        if (constructor == null) {
            return null
        }
        // The result is nullable unless this is the flexibility-3 resolution, an annotation
        // parameter, or usage 1. resolveType asks for flexibility 3 first and 2 second, so in a
        // flexible pair only the second bound comes out nullable.
        val isNullable = !(flexibility == 3 || forAnnotationParameter || usage == 1)
        // When the second bound of a flexible pair has the same constructor as the lower bound,
        // the lower bound is reused as its nullable copy instead of resolving the arguments again.
        // Raw types skip this and go through argument erasure below.
        if (lowerBound != null && lowerBound.getConstructor() == constructor && !javaType.isRaw() && isNullable) {
            return lowerBound.withNullability(true)
        }
        // Arguments are erased for a raw type. They are also erased when the Java type lists no
        // arguments but the constructor declares parameters, e.g. a bare List where List<E> is
        // expected.
        val eraseArguments = javaType.isRaw() ||
            (javaType.getTypeArguments().isEmpty() && constructor.getParameters().isNotEmpty())
        val parameters: List<*> = constructor.getParameters()
        val arguments: List<TypeProj>
        if (eraseArguments) {
            arguments = parameters.map { parameter ->
                parameter as TypeParam
                val projection: TypeProj
                // A parameter already in attrs.visitedParameters gets a star projection instead of
                // another erasure. This stops erasure when a bound mentions that parameter again.
                if (ErrorLogger.isParameterVisited(parameter, null, attrs.visitedParameters)) {
                    projection = StarProjections.starProjection(parameter, attrs)
                } else {
                    val storage = (c.components as ResolverComponents).storage
                    // The erased upper bound is wrapped in a LazyType tied to storage, so it is
                    // only computed when the projection reads it.
                    val erased = ErasedProjection(this, parameter, attrs, constructor, javaType)
                    val lazyType = LazyType(storage, erased)
                    projection = ProjectionComputer.compute(
                        parameter,
                        TypeAttrs.copy(attrs, 0, javaType.isRaw(), null, null, 59),
                        curOverlayVisible as ErasureCache,
                        lazyType
                    )
                }
                projection
            }
        } else if (parameters.size == javaType.getTypeArguments().size) {
            val projections = ArrayList<TypeProj>()
            for ((index, argument) in javaType.getTypeArguments().withIndex()) {
                val typeArgument = argument as JavaTypeModel
                val parameter = parameters[index] as TypeParam
                val argumentAttrs = AttrFactory.toAttributes(2, false, null, 7)
                val projection: TypeProj
                if (typeArgument is WildcardTypeModel) {
                    val bound = typeArgument.getBound()
                    // Reflection reports Object as the upper bound of a super-wildcard. A first
                    // upper bound other than Object therefore marks the extends form (3), and
                    // Object marks the super form (2). e.g. List<? extends Number> gets 3 and
                    // List<? super Integer> gets 2.
                    val variance = if (typeArgument.reflectType.upperBounds.firstOrNull() != Any::class.java) 3 else 2
                    // The bound is kept only when the parameter's variance is 1 or equals the
                    // wildcard's. Any other combination, and an unbounded wildcard, becomes a star
                    // projection.
                    if (bound != null && (parameter.getVariance() == 1 || variance == parameter.getVariance())) {
                        if (typeArgument.getBound() == null) {
                            throw IllegalArgumentException("Nullability annotations on unbounded wildcards aren't supported")
                        }
                        // A nullability annotation written on the wildcard is removed from the
                        // bound type's annotations, so it does not travel into the projection.
                        // When nothing else remains, EmptyAnnotations is used.
                        val nullabilityAnnotation = LazyAnnotations(c, typeArgument, false).firstOrNull { annotation ->
                            NullabilityAnnotations.NAMES.any { it == (annotation as AnnotationDesc).getFqName() }
                        } as AnnotationDesc?
                        var boundType: KotlinTypeModel = resolveType(bound, AttrFactory.toAttributes(2, false, null, 7))
                        if (nullabilityAnnotation != null) {
                            val remaining = boundType.getAnnotations().minus(nullabilityAnnotation)
                            boundType = ErrorLogger.replaceAnnotations(
                                boundType,
                                if (remaining.isEmpty()) EmptyAnnotations.INSTANCE else MergedAnnotations(0, remaining)
                            )
                        }
                        projection = ErrorLogger.createProjection(boundType, variance, parameter)
                    } else {
                        projection = StarProjections.starProjection(parameter, argumentAttrs)
                    }
                } else {
                    projection = TypeProjImpl(1, resolveType(typeArgument, argumentAttrs))
                }
                projections.add(projection)
            }
            arguments = projections.toList()
        } else {
            arguments = parameters.map { parameter ->
                val named = parameter as NamedDesc
                TypeProjImpl(
                    1,
                    ErrorTypes.create(ErrorKind.MISSED_TYPE_ARGUMENT_FOR_TYPE_PARAMETER, named.getName().asString())
                )
            }.toList()
        }
        return TypeFactory.simpleType(arguments, attributes, constructor, isNullable)
    }

    /**
     * Binds key, or SQL NULL when key is null, to the first parameter. The update runs between
     * database.c() and the finally block, and database.o() runs only after it succeeds. The
     * statement goes back to statementHolder in finally, so it is released even when executeUpdate
     * throws.
     */
    fun delete(key: String?) {
        val database: WorkDatabase = attributeId as WorkDatabase_Impl
        database.b()
        val statementHolder: SharedStatement = presetsController as WorkStatement
        val statement = statementHolder.acquire()
        if (key == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, key)
        }
        database.c()
        try {
            statement.executeUpdate()
            database.o()
        } finally {
            database.k()
            statementHolder.release(statement)
        }
    }

    /**
     * Fills the shared Measurement from the widget, lets measurer.b compute it, then copies size
     * and baseline back to the widget. needsSolverPass is cleared first so the returned value
     * reflects only this call.
     */
    fun measureWidget(
        measureStrategy: Int,
        measurer: androidx.constraintlayout.widget.e_2,
        widget: Widget
    ): Boolean {
        val behaviors = widget.dimensionBehaviors
        val measure = presetsController as Measurement
        measure.horizontalBehavior = behaviors[0]
        measure.verticalBehavior = behaviors[1]
        measure.horizontalDimension = widget.getWidth()
        measure.verticalDimension = widget.getHeight()
        measure.needsSolverPass = false
        measure.strategy = measureStrategy
        val horizontalMatch = measure.horizontalBehavior == 3
        val verticalMatch = measure.verticalBehavior == 3
        val horizontalRatio = horizontalMatch && widget.dimensionRatio > 0.0f
        val verticalRatio = verticalMatch && widget.dimensionRatio > 0.0f
        val matchDefaults = widget.matchConstraintDefaults
        // A side with behavior 3, a positive dimensionRatio and match default 4 is handed to the
        // measurer as behavior 1. The widget's own behaviors array is not changed.
        if (horizontalRatio && matchDefaults[0] == 4) {
            measure.horizontalBehavior = 1
        }
        if (verticalRatio && matchDefaults[1] == 4) {
            measure.verticalBehavior = 1
        }
        measurer.b(widget, measure)
        widget.setWidth(measure.measuredWidth)
        widget.setHeight(measure.measuredHeight)
        widget.hasBaseline = measure.measuredHasBaseline
        widget.setBaselineDistance(measure.measuredBaseline)
        // The Measurement object is reused across calls, so strategy is reset after use.
        measure.strategy = 0
        return measure.needsSolverPass
    }

    /**
     * The minimums are set to 0 while the new width and height are applied, then restored, with
     * negative saved values stored as 0. e.g. a saved minWidth of -5 comes back as 0, and 120
     * comes back as 120. The root in curOverlayVisible is then relaid out with pass.
     */
    fun applySize(container: WidgetContainer, pass: Int, width: Int, height: Int) {
        val minWidth = container.minWidth
        val minHeight = container.minHeight
        container.minWidth = 0
        container.minHeight = 0
        container.setWidth(width)
        container.setHeight(height)
        if (minWidth < 0) {
            container.minWidth = 0
        } else {
            container.minWidth = minWidth
        }
        if (minHeight < 0) {
            container.minHeight = 0
        } else {
            container.minHeight = minHeight
        }
        val root = curOverlayVisible as WidgetContainer
        root.pass = pass
        root.relayout()
    }

    /**
     * Does nothing once the fragment is no longer added. Otherwise it hides the loading indicator
     * (GONE), shows the analyze button (VISIBLE) and shows the failure message.
     */
    override fun onFailure(call: Call<PageSpeedResponse>, t: Throwable) {
        val fragment = attributeId as PageInsightsFragment
        if (!fragment.isAdded()) {
            return
        }
        fragment.loadingIndicator.setVisibility(8)
        fragment.analyzeButton.setVisibility(0)
        val message = HashMixer.wrapText(
            "<b><font color='#111111'>❌ API call failed: ",
            t.message?.let { TextUtils.htmlEncode(it) },
            "</font></b>"
        )
        fragment.resultText.setText(HtmlMarkup.fromHtml(message, 0))
    }

    /**
     * Stops once the fragment is no longer added. A non-success response shows only its HTTP code.
     * A success with a null body or missing parts still renders every section, with "N/A" in the
     * missing fields.
     */
    override fun onResponse(call: Call<PageSpeedResponse>, response: Response<PageSpeedResponse>) {
        val fragment = attributeId as PageInsightsFragment
        if (!fragment.isAdded()) {
            return
        }
        // Throws the same UninitializedPropertyAccessException as a lateinit read when the view is
        // not set.
        val loadingIndicator: View = PageInsightsFragment.getLoadingIndicator(fragment)
            ?: throw UninitializedPropertyAccessException("lateinit property loadingIndicator has not been initialized")
        loadingIndicator.setVisibility(8)
        val analyzeButton: View = PageInsightsFragment.getAnalyzeButton(fragment)
            ?: throw UninitializedPropertyAccessException("lateinit property analyzeButton has not been initialized")
        analyzeButton.setVisibility(0)
        if (!response.isSuccessful()) {
            val message = HashMixer.wrapNumber(response.code(), "<b><font color='#111111'>❌ Error: ", "</font></b>")
            fragment.resultText.setText(HtmlText.parse(message))
            return
        }
        val data: PageSpeedResponse? = response.body()
        val result: LighthouseResult? = data?.getLighthouseResult()
        val audits: Map<String, Audit> = result?.getAudits() ?: emptyMap()
        val categories: Categories? = result?.getCategories()
        val perf: String = formatScore(categories?.getPerformance())
        val seo: String = formatScore(categories?.getSeo())
        val accessibility: String = formatScore(categories?.getAccessibility())
        val bestPractices: String = formatScore(categories?.getBestPractices())
        val pwa: String = formatScore(categories?.getPwa())
        val loadingExperience: LoadingExperience? = data?.getLoadingExperience()
        val originLoadingExperience: LoadingExperience? = data?.getOriginLoadingExperience()
        val seoIssues: List<String> = collectIssues(audits, categories?.getSeo())
        val accessibilityIssues: List<String> = collectIssues(audits, categories?.getAccessibility())
        val bestPracticesIssues: List<String> = collectIssues(audits, categories?.getBestPractices())
        val fcp: String = formatAuditValue("first-contentful-paint", audits)
        val lcp: String = formatAuditValue("largest-contentful-paint", audits)
        val cls: String = formatAuditValue("cumulative-layout-shift", audits)
        val tti: String = formatAuditValue("interactive", audits)
        val inp: String = formatAuditValue("interaction-to-next-paint", audits)
        val maxPotentialFid: String = formatAuditValue("max-potential-fid", audits)
        val firstMeaningfulPaint: String = formatAuditValue("first-meaningful-paint", audits)
        val speedIndex: String = formatAuditValue("speed-index", audits)
        val totalBlockingTime: String = formatAuditValue("total-blocking-time", audits)
        val serverResponseTime: String = formatAuditValue("server-response-time", audits)
        val redirects: String = formatAuditValue("redirects", audits)
        val networkRequests: String = formatAuditValue("network-requests", audits)
        val networkRtt: String = formatAuditValue("network-rtt", audits)
        val networkServerLatency: String = formatAuditValue("network-server-latency", audits)
        val mainThreadWork: String = formatAuditValue("mainthread-work-breakdown", audits)
        val bootupTime: String = formatAuditValue("bootup-time", audits)
        val domSize: String = formatAuditValue("dom-size", audits)
        val usesHttp2: String = formatAuditValue("uses-http2", audits)
        val passiveListeners: String = formatAuditValue("uses-passive-event-listeners", audits)
        val fontDisplay: String = formatAuditValue("font-display", audits)
        val totalByteWeight: String = formatAuditValue("total-byte-weight", audits)
        val diagnosticsScore: String = formatDiagnosticsScore(audits)
        val resourceSummary: String = formatAuditValue("resource-summary", audits)
        val savingsAuditKeys: List<String> = listOf(
            "render-blocking-resources",
            "unused-css-rules",
            "unused-javascript",
            "unminified-javascript",
            "unminified-css",
            "uses-text-compression",
            "uses-long-cache-ttl",
            "uses-rel-preload",
            "uses-rel-preconnect",
            "offscreen-images",
            "uses-optimized-images",
            "modern-image-formats",
            "uses-webp-images",
            "uses-responsive-images",
            "efficient-animated-content"
        )
        fragment.resultText.setTextColor(PageInsightsFragment.getHeadingColor(fragment))
        // Gravity 1 is center-horizontal.
        fragment.resultText.setGravity(1)
        val formatted: SpannableStringBuilder = SpannableStringBuilder()
        PageInsightsFragment.appendHeading(fragment, formatted, "WHAT THIS ANALYSIS MEASURES")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Scope:", "This analysis primarily measures the specific page URL you entered.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Page metrics:", "Performance, SEO, accessibility, best practices and PWA scores are calculated for that exact page.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Technical checks:", "It also measures load speed, Core Web Vitals, page weight, DOM size, requests and optimization opportunities.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Real user data:", "Some values come from Chrome UX data and reflect real user experience when available.")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Domain or page:", "Lighthouse results are page-based, while origin data represents the wider domain or origin.")
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "PAGE INSIGHTS SUMMARY")
        // In this role presetsController holds the strategy string.
        val strategy = presetsController as String
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Strategy:", strategy)
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Final URL:",
            result?.getFinalUrl() ?: "N/A"
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Fetch Time:",
            result?.getFetchTime() ?: "N/A"
        )
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CATEGORY SCORES")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Performance:", perf)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "SEO:", seo)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Accessibility:", accessibility)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Best Practices:", bestPractices)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "PWA:", pwa)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CORE WEB VITALS / LAB")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "First Contentful Paint (FCP):", fcp)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Largest Contentful Paint (LCP):", lcp)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Cumulative Layout Shift (CLS):", cls)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Interaction to Next Paint (INP):", inp)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Time to Interactive (TTI):", tti)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Max Potential FID:", maxPotentialFid)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "First Meaningful Paint:", firstMeaningfulPaint)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "ADDITIONAL LAB METRICS")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Speed Index:", speedIndex)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Total Blocking Time:", totalBlockingTime)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Server Response Time:", serverResponseTime)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Redirects:", redirects)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Main Thread Work:", mainThreadWork)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Bootup Time:", bootupTime)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Diagnostics Score:", diagnosticsScore)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "PAGE / NETWORK / DOM")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Total Page Weight:", totalByteWeight)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Resource Summary:", resourceSummary)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Network Requests:", networkRequests)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Network RTT:", networkRtt)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Server Latency:", networkServerLatency)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "DOM Size:", domSize)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "TECHNICAL CHECKS")
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Uses HTTP/2:", usesHttp2)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Passive Event Listeners:", passiveListeners)
        PageInsightsFragment.appendLabeledValue(fragment, formatted, "Font Display:", fontDisplay)
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "OPPORTUNITIES / SAVINGS")
        // Only audits present in the response get a savings line. The title falls back to the
        // audit key.
        for (key in savingsAuditKeys) {
            val audit = audits[key]
            if (audit != null) {
                val title = audit.getTitle() ?: key
                val savings = formatSavings(key, audits)
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "$title:", savings)
            }
        }
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CRUX URL DATA")
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Overall:",
            loadingExperience?.getOverallCategory() ?: "N/A"
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "LCP:",
            formatCruxMetric(loadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "CLS:",
            formatCruxMetric(loadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "INP:",
            formatCruxMetric(loadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT_MS")
        )
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        PageInsightsFragment.appendHeading(fragment, formatted, "CRUX ORIGIN DATA")
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "Overall:",
            originLoadingExperience?.getOverallCategory() ?: "N/A"
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "LCP:",
            formatCruxMetric(originLoadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "CLS:",
            formatCruxMetric(originLoadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")
        )
        PageInsightsFragment.appendLabeledValue(
            fragment,
            formatted,
            "INP:",
            formatCruxMetric(originLoadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT_MS")
        )
        PageInsightsFragment.appendBlankLine(fragment, formatted)
        if (seoIssues.isNotEmpty()) {
            PageInsightsFragment.appendHeading(fragment, formatted, "TOP SEO ISSUES")

            val iterator: Iterator<*> = seoIssues.iterator()

            while (iterator.hasNext()) {
                val issue = iterator.next() as String
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "•", issue)
            }

            PageInsightsFragment.appendBlankLine(fragment, formatted)
        }

        if (accessibilityIssues.isNotEmpty()) {
            PageInsightsFragment.appendHeading(fragment, formatted, "TOP ACCESSIBILITY ISSUES")

            val iterator: Iterator<*> = accessibilityIssues.iterator()

            while (iterator.hasNext()) {
                val issue = iterator.next() as String
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "•", issue)
            }

            PageInsightsFragment.appendBlankLine(fragment, formatted)
        }

        if (bestPracticesIssues.isNotEmpty()) {
            PageInsightsFragment.appendHeading(fragment, formatted, "TOP BEST PRACTICES ISSUES")

            val iterator: Iterator<*> = bestPracticesIssues.iterator()

            while (iterator.hasNext()) {
                val issue = iterator.next() as String
                PageInsightsFragment.appendLabeledValue(fragment, formatted, "•", issue)
            }

            PageInsightsFragment.appendBlankLine(fragment, formatted)
        }

        fragment.resultText.setText(formatted)
        val urlRef = curOverlayVisible as w_2
        // The screen text is already set before this block. A failure while building or recording
        // the report is only logged and leaves the display as it is. No report is recorded when
        // the fragment has no context.
        try {
            val context: Context? = fragment.getContext()
            if (context != null) {
                // The plain-text report repeats the on-screen sections in the same order and
                // wording. A metric added to one rendering must be added to the other.
                val plainText: StringBuilder = StringBuilder()
                plainText.append("WHAT THIS ANALYSIS MEASURES\n")
                plainText.append("Scope: This analysis primarily measures the specific page URL you entered.\n")
                plainText.append("Page metrics: Performance, SEO, accessibility, best practices and PWA scores are calculated for that exact page.\n")
                plainText.append("Technical checks: It also measures load speed, Core Web Vitals, page weight, DOM size, requests and optimization opportunities.\n")
                plainText.append("Real user data: Some values come from Chrome UX data and reflect real user experience when available.\n")
                plainText.append("Domain or page: Lighthouse results are page-based, while origin data represents the wider domain or origin.\n\n")
                plainText.append("PAGE INSIGHTS SUMMARY\n")
                plainText.append("Strategy: $strategy\n")
                plainText.append("Final URL: ${result?.getFinalUrl() ?: "N/A"}\n")
                plainText.append("Fetch Time: ${result?.getFetchTime() ?: "N/A"}\n\n")
                plainText.append("CATEGORY SCORES\n")
                plainText.append("Performance: $perf\n")
                plainText.append("SEO: $seo\n")
                plainText.append("Accessibility: $accessibility\n")
                plainText.append("Best Practices: $bestPractices\n")
                plainText.append("PWA: $pwa\n\n")
                plainText.append("CORE WEB VITALS / LAB\n")
                plainText.append("FCP: $fcp\n")
                plainText.append("LCP: $lcp\n")
                plainText.append("CLS: $cls\n")
                plainText.append("INP: $inp\n")
                plainText.append("TTI: $tti\n")
                plainText.append("Max Potential FID: $maxPotentialFid\n")
                plainText.append("First Meaningful Paint: $firstMeaningfulPaint\n\n")
                plainText.append("ADDITIONAL LAB METRICS\n")
                plainText.append("Speed Index: $speedIndex\n")
                plainText.append("Total Blocking Time: $totalBlockingTime\n")
                plainText.append("Server Response Time: $serverResponseTime\n")
                plainText.append("Redirects: $redirects\n")
                plainText.append("Main Thread Work: $mainThreadWork\n")
                plainText.append("Bootup Time: $bootupTime\n")
                plainText.append("Diagnostics Score: $diagnosticsScore\n\n")
                plainText.append("PAGE / NETWORK / DOM\n")
                plainText.append("Total Page Weight: $totalByteWeight\n")
                plainText.append("Resource Summary: $resourceSummary\n")
                plainText.append("Network Requests: $networkRequests\n")
                plainText.append("Network RTT: $networkRtt\n")
                plainText.append("Server Latency: $networkServerLatency\n")
                plainText.append("DOM Size: $domSize\n\n")
                plainText.append("TECHNICAL CHECKS\n")
                plainText.append("Uses HTTP/2: $usesHttp2\n")
                plainText.append("Passive Event Listeners: $passiveListeners\n")
                plainText.append("Font Display: $fontDisplay\n\n")
                plainText.append("OPPORTUNITIES / SAVINGS\n")
                for (key in savingsAuditKeys) {
                    val audit = audits[key]
                    if (audit != null) {
                        val title = audit.getTitle() ?: key
                        plainText.append("$title: ${formatSavings(key, audits)}\n")
                    }
                }
                plainText.append("\n")
                plainText.append("CRUX URL DATA\n")
                plainText.append("Overall: ${loadingExperience?.getOverallCategory() ?: "N/A"}\n")
                plainText.append("LCP: ${formatCruxMetric(loadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")}\n")
                plainText.append("CLS: ${formatCruxMetric(loadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")}\n")
                plainText.append("INP: ${formatCruxMetric(loadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT_MS")}\n\n")
                plainText.append("CRUX ORIGIN DATA\n")
                plainText.append("Overall: ${originLoadingExperience?.getOverallCategory() ?: "N/A"}\n")
                plainText.append("LCP: ${formatCruxMetric(originLoadingExperience, "LCP", "LARGEST_CONTENTFUL_PAINT_MS")}\n")
                plainText.append("CLS: ${formatCruxMetric(originLoadingExperience, "CLS", "CUMULATIVE_LAYOUT_SHIFT_SCORE")}\n")
                plainText.append("INP: ${formatCruxMetric(originLoadingExperience, "INP", "INTERACTION_TO_NEXT_PAINT_MS")}\n\n")
                if (seoIssues.isNotEmpty()) {
                    plainText.append("TOP SEO ISSUES\n")

                    val iterator: Iterator<*> = seoIssues.iterator()

                    while (iterator.hasNext()) {
                        val issue = iterator.next() as String
                        plainText.append("• $issue\n")
                    }

                    plainText.append("\n")
                }

                if (accessibilityIssues.isNotEmpty()) {
                    plainText.append("TOP ACCESSIBILITY ISSUES\n")

                    val iterator: Iterator<*> = accessibilityIssues.iterator()

                    while (iterator.hasNext()) {
                        val issue = iterator.next() as String
                        plainText.append("• $issue\n")
                    }

                    plainText.append("\n")
                }

                if (bestPracticesIssues.isNotEmpty()) {
                    plainText.append("TOP BEST PRACTICES ISSUES\n")

                    val iterator: Iterator<*> = bestPracticesIssues.iterator()

                    while (iterator.hasNext()) {
                        val issue = iterator.next() as String
                        plainText.append("• $issue\n")
                    }

                    plainText.append("\n")
                }

                // urlRef.b must hold a String in this role. Otherwise the cast throws and the
                // error is logged.
                ReportSender.record(
                    context,
                    ReportCategory.MEASUREMENTS,
                    "PageSpeed ($strategy)",
                    urlRef.b as String,
                    plainText.toString()
                )
                return
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Primitive element types (void excluded) map to the matching primitive array type, with the
     * array's annotations merged in. All other element types map to an array of the resolved
     * component type.
     */
    fun resolveArrayType(arrayType: ArrayTypeModel, attrs: TypeAttrs, isVararg: Boolean): UnwrappedKotlinType {
        val componentType = arrayType.componentType
        val primitiveComponent = componentType as? PrimitiveTypeModel
        val kind: PrimitiveKind?
        if (primitiveComponent != null && primitiveComponent.type != Void.TYPE) {
            kind = JvmPrimitive.byName(primitiveComponent.type.name).getPrimitiveKind()
        } else {
            kind = null
        }
        val c = attributeId as ResolverContext
        val annotations = LazyAnnotations(c, arrayType, true)
        val components = c.components as ResolverComponents
        val forAnnotationParameter = attrs.forAnnotationParameter
        if (kind != null) {
            val elementType = components.module.builtIns.primitiveArrayTypeOf(kind)
            val annotated = ErrorLogger.replaceAnnotations(
                elementType,
                MergedAnnotations(arrayOf<AnnotationsModel>(elementType.getAnnotations(), annotations))
            )
            val simpleType = annotated as SimpleKotlinType
            // Annotation parameters get the non-flexible type. Everywhere else the result spans
            // the type and its nullable copy.
            if (forAnnotationParameter) {
                return simpleType
            }
            return TypeFactory.flexibleType(simpleType, simpleType.withNullability(true))
        }
        // The component is resolved with fresh attributes that carry over only
        // forAnnotationParameter.
        val componentKotlinType = resolveType(componentType, AttrFactory.toAttributes(2, forAnnotationParameter, null, 6))
        // Inside an annotation parameter a vararg array uses variance 3 and other arrays use 1.
        // Outside, the flexible type runs from the variance-1 array to a nullable variance-3
        // array.
        if (forAnnotationParameter) {
            val variance = if (isVararg) 3 else 1
            return components.module.builtIns.arrayTypeOf(variance, componentKotlinType, annotations)
        }
        return TypeFactory.flexibleType(
            components.module.builtIns.arrayTypeOf(1, componentKotlinType, annotations),
            components.module.builtIns.arrayTypeOf(3, componentKotlinType, annotations).withNullability(true)
        )
    }

    /**
     * Maps one Java type model to a Kotlin type. It needs the ResolverContext held in attributeId.
     */
    fun resolveType(javaType: JavaTypeModel?, attrs: TypeAttrs): KotlinTypeModel {
        val c = attributeId as ResolverContext
        // void has no primitive kind and resolves to Unit. Other primitives map by name to their
        // built-in type.
        if (javaType is PrimitiveTypeModel) {
            val type = javaType.type
            var kind: PrimitiveKind? = null
            if (type != Void.TYPE) {
                kind = JvmPrimitive.byName(type.name).getPrimitiveKind()
            }
            return if (kind != null) {
                (c.components as ResolverComponents).module.builtIns.primitiveTypeOf(kind)
            } else {
                (c.components as ResolverComponents).module.builtIns.unitType()
            }
        }
        if (javaType is ClassifierTypeModel) {
            val flexible = !attrs.forAnnotationParameter && attrs.usage != 1
            val isRaw = javaType.isRaw()
            val errorKind = ErrorKind.UNRESOLVED_JAVA_CLASS
            val reflectType = javaType.reflectType
            // Annotation parameters and usage 1 are not flexible. Unless the type is raw, they
            // resolve once with attrs as given.
            if (!isRaw && !flexible) {
                val type = resolveClassifierType(javaType, attrs, null)
                if (type != null) {
                    return type
                }
                return ErrorTypes.create(errorKind, reflectType.toString())
            }
            // Order matters here. The flexibility-3 bound is resolved first and handed to the
            // flexibility-2 call as lowerBound, which lets resolveClassifierType reuse it. Either
            // call returning null yields an UNRESOLVED_JAVA_CLASS error type rather than a
            // half-built pair.
            val lower = resolveClassifierType(javaType, attrs.withFlexibility(3), null)
                ?: return ErrorTypes.create(errorKind, reflectType.toString())
            val upper = resolveClassifierType(javaType, attrs.withFlexibility(2), lower)
                ?: return ErrorTypes.create(errorKind, reflectType.toString())
            // Raw Java types keep both bounds in a RawType rather than a plain flexible type.
            if (isRaw) {
                return RawType(lower, upper)
            }
            return TypeFactory.flexibleType(lower, upper)
        }
        if (javaType is ArrayTypeModel) {
            return resolveArrayType(javaType, attrs, false)
        }
        // A wildcard resolves to its bound with the same attrs. An unbounded wildcard and a null
        // javaType both give the default bound type.
        if (javaType is WildcardTypeModel) {
            val bound = javaType.getBound()
            if (bound != null) {
                return resolveType(bound, attrs)
            }
            return (c.components as ResolverComponents).module.builtIns.defaultBoundType()
        }
        // Any other non-null model kind is rejected rather than guessed.
        if (javaType != null) {
            throw UnsupportedOperationException("Unsupported type: $javaType")
        }
        return (c.components as ResolverComponents).module.builtIns.defaultBoundType()
    }

    /**
     * The list in attributeId is reused. It is cleared and refilled with children whose horizontal
     * or vertical behavior is 3, then the container graph is marked dirty.
     */
    fun collectDynamicWidgets(container: WidgetContainer) {
        val widgets = attributeId as ArrayList<Any?>
        widgets.clear()
        val size = container.children.size
        for (index in 0 until size) {
            val widget = container.children[index] as Widget
            val behaviors = widget.dimensionBehaviors
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                widgets.add(widget)
            }
        }
        container.graph.dirty = true
    }

    /**
     * Only variant 9 has its own format, and null fields are left out. e.g. a uri X and mimetype Y
     * give "NavDeepLinkRequest{ uri=X mimetype=Y }".
     */
    override fun toString(): String {
        when (variant) {
            9 -> {
                val builder = StringBuilder("NavDeepLinkRequest{")
                val uri = attributeId as Uri?
                if (uri != null) {
                    builder.append(" uri=")
                    builder.append(uri.toString())
                }
                val action = presetsController as String?
                if (action != null) {
                    builder.append(" action=")
                    builder.append(action)
                }
                val mimeType = curOverlayVisible as String?
                if (mimeType != null) {
                    builder.append(" mimetype=")
                    builder.append(mimeType)
                }
                return builder.append(" }").toString()
            }
            else -> return super.toString()
        }
    }

    constructor() {
        variant = 11
    }

    /**
     * With this generic constructor the caller picks variant. It must pass objects of the types
     * that role's methods cast to.
     */
    constructor(attributeId: Any?, presetsController: Any?, curOverlayVisible: Any?, variant: Int) {
        this.variant = variant
        this.attributeId = attributeId
        this.presetsController = presetsController
        this.curOverlayVisible = curOverlayVisible
    }

    /**
     * Each instance of this role gets its own ConcurrentHashMap.
     */
    constructor(_attributeId: AttributeId?, _presetsController: PresetsController?) {
        this.variant = 3
        this.attributeId = _attributeId
        this.presetsController = _presetsController
        this.curOverlayVisible = ConcurrentHashMap<Any, Any?>()
    }

    /**
     * presetsController holds the statement that delete uses.
     */
    constructor(database: WorkDatabase_Impl?) {
        variant = 0
        attributeId = database
        WorkInsertAdapter(database, 4)
        presetsController = WorkStatement(database, 2)
        curOverlayVisible = WorkStatement(database, 3)
    }

    constructor(source: NodeSource) {
        variant = 7
        attributeId = source
        curOverlayVisible = source.current()
        presetsController = Counter(0)
    }

    constructor(argumentRange: ArgumentRange, methods: Array<Method>?, method: Method?) {
        variant = 1
        attributeId = argumentRange
        presetsController = methods
        curOverlayVisible = method
    }

    /**
     * resolveClassifierType casts curOverlayVisible to this ErasureCache when it erases arguments.
     */
    constructor(c: ResolverContext, typeParameterResolver: TypeParamResolver) {
        variant = 6
        attributeId = c
        presetsController = typeParameterResolver
        val projectionComputer = ProjectionComputer(15)
        curOverlayVisible = ErasureCache(projectionComputer)
    }

    constructor(classifierDescriptor: ClassifierWithParams, arguments: List<*>, outer: PageSpeedCallback?) {
        variant = 2
        attributeId = classifierDescriptor
        presetsController = arguments
        curOverlayVisible = outer
    }

    constructor(context: Context?, locationManager: LocationManager?) {
        variant = 10
        curOverlayVisible = TwilightState()
        attributeId = context
        presetsController = locationManager
    }

    /**
     * measureWidget, applySize and collectDynamicWidgets cast these fields to the reused widget
     * list, the shared Measurement and the root container.
     */
    constructor(container: WidgetContainer?) {
        variant = 12
        attributeId = ArrayList<Any?>()
        presetsController = Measurement()
        curOverlayVisible = container
    }

    constructor(holder: ValueHolder?) {
        variant = 8
        variant = 8
        attributeId = holder
        presetsController = Choreographer.getInstance()
        curOverlayVisible = androidx.dynamicanimation.animation.a_2(this)
    }
}
