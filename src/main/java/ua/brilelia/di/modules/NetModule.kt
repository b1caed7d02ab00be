/*
 * Provides the app's networking objects to Hilt as singletons: Gson feeds the converter factory,
 * which feeds Retrofit together with the unnamed OkHttpClient and an RxJava2 call adapter. Two
 * OkHttpClients are built with the same timeouts and the same header interceptor, one unnamed and
 * one qualified as "SSE". Retrofit takes the unqualified one.
 */
package ua.brilelia.di.modules

import android.content.SharedPreferences

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn

import java.util.concurrent.TimeUnit

import javax.inject.Named
import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.hilt.components.SingletonComponent
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@InstallIn(SingletonComponent::class)
@Module
object NetModule {
    /** The booking backend's address; the system property "brilelia.api" points it at another server. */
    val baseUrl: String get() = System.getProperty("brilelia.api") ?: "https://api.brilelia.com.ua/"

    @Provides
    @Singleton
    fun provideHttpClient(
            sharedPreferences: SharedPreferences
    ): OkHttpClient {
        // Read and write time out after 30 seconds, and connect after 10.
        val client = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
        // The interceptor runs on every request, so Selected-City carries the preference value at
        // send time, not at client creation.
        client.addInterceptor { chain -> NetModule.setupHeaders(chain, sharedPreferences) }

        return client.build()
    }

    @Provides
    @Named("SSE")
    @Singleton
    fun provideSSEHttpClient(
            sharedPreferences: SharedPreferences
    ): OkHttpClient {
        val client = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
        client.addInterceptor { chain -> NetModule.setupHeaders(chain, sharedPreferences) }

        return client.build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(factory: GsonConverterFactory, client: OkHttpClient): Retrofit {
        // baseUrl is read once here, because this Retrofit is a singleton. Changing the system
        // property later does not move it.
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(factory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    @Provides
    @Singleton
    fun provideGsonFactory(gson: Gson): GsonConverterFactory = GsonConverterFactory.create(gson)

    /**
     * If PREFS_SELECTED_CITY is unset, Selected-City is sent as an empty string. addHeader appends
     * to, rather than replaces, any header already on the request.
     */
    private fun setupHeaders(chain: Interceptor.Chain, sharedPreferences: SharedPreferences): Response {
        val request = chain
                .request()
                .newBuilder()
                .addHeader("Accept-Language", "ua")
                .addHeader("User-Device", "android")
                .addHeader("Selected-City", sharedPreferences.getString("PREFS_SELECTED_CITY", "") ?: "")
                .build()
        return chain.proceed(request)
    }

    @Provides
    @Singleton
    fun provideGson(): Gson {
        // Dates use a numeric zone offset such as +0200, and a Kotlin field pickupTime maps to the
        // JSON key "pickup_time".
        return GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
    }
}
