package com.dorronex.water.di

import com.dorronex.water.BuildConfig
import com.dorronex.water.data.api.WaterApi
import com.dorronex.water.data.network.CookieStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import timber.log.Timber

/**
 * The network graph: one JSON setup, one HTTP client carrying the session cookies, and the
 * Retrofit [WaterApi] on [BuildConfig.API_BASE_URL].
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /** Unknown keys in server answers are skipped, so new server fields never break decoding. */
    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    /** Logs whole requests and answers through Timber in debug builds, nothing otherwise. */
    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor { message -> Timber.tag("HTTP").d(message) }.apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }

    @Provides
    @Singleton
    fun provideOkHttpClient(cookieStore: CookieStore, logging: HttpLoggingInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieStore)
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    fun provideWaterApi(retrofit: Retrofit): WaterApi = retrofit.create(WaterApi::class.java)
}
